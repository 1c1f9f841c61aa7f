/*
 * Empty final class with one shared INSTANCE; its implicit public constructor still allows more
 * instances.
 */
package com.fyber.fairbid;

import org.jetbrains.annotations.NotNull;

public final class SharedInstance {

    @NotNull
    public static final SharedInstance INSTANCE = new SharedInstance();
}
