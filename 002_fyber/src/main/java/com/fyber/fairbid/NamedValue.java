/*
 * Read-only contract exposing a non-null string key and value.
 */
package com.fyber.fairbid;

import org.jetbrains.annotations.NotNull;

public interface NamedValue {
    @NotNull
    String getKey();

    @NotNull
    String getValue();
}
