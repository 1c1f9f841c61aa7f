/*
 * Registry of adapter entries backed by two static insertion-ordered maps, so every instance,
 * INSTANCE included, returns the same adapters and cache maps from its getters.
 */
package com.fyber.fairbid;

import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;

public final class AdapterRegistry2 implements Registry<AdapterEntry> {

    @NotNull
    public static final AdapterRegistry2 INSTANCE = new AdapterRegistry2();

    @NotNull
    public static final LinkedHashMap adapters = new LinkedHashMap();

    @NotNull
    public static final LinkedHashMap cache = new LinkedHashMap();

    @Override
    @NotNull
    public final LinkedHashMap getAdapters() {
        return adapters;
    }

    @Override
    @NotNull
    public final LinkedHashMap getCache() {
        return cache;
    }
}
