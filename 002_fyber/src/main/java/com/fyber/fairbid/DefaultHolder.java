/*
 * Stateless final class exposing a single shared instance through INSTANCE.
 */
package com.fyber.fairbid;

import org.jetbrains.annotations.NotNull;

public final class DefaultHolder {

    @NotNull
    public static final DefaultHolder INSTANCE = new DefaultHolder();

}
