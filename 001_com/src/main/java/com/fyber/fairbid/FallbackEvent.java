/*
 * Describes how a fill was obtained: whether it came from a fallback, the fallback's name and
 * kind, and the reason for it. Callers read the flag both as `fallback` and as `isFallback`.
 */
package com.fyber.fairbid;

import androidx.annotation.Nullable;

public class FallbackEvent {
    public final boolean fallback;
    public final String fallbackName;
    public final String fallbackType;
    @Nullable
    public final FallbackReason fallbackReason;

    public FallbackEvent(boolean fallback, String fallbackName, String fallbackType, @Nullable FallbackReason fallbackReason) {
        this.fallback = fallback;
        this.fallbackName = fallbackName;
        this.fallbackType = fallbackType;
        this.fallbackReason = fallbackReason;
    }

    public boolean isFallback() {
        return fallback;
    }

    @Override
    public String toString() {
        return "FallbackEvent{fallback=" + fallback + ", name=" + fallbackName + ", type=" + fallbackType
                + ", reason=" + (fallbackReason == null ? null : fallbackReason.getDescription()) + '}';
    }
}
