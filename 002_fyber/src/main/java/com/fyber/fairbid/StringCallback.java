/*
 * Single-method callback that is handed one non-null string value.
 */
package com.fyber.fairbid;

import org.jetbrains.annotations.NotNull;

public interface StringCallback {
    void onValue(@NotNull String value);
}
