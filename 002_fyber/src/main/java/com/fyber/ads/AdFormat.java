/*
 * Deprecated ad-format enum whose string form is a short code; fromIntent reads the format from an
 * Intent extra and falls back to UNKNOWN.
 */
package com.fyber.ads;

import android.content.Intent;

import androidx.annotation.NonNull;

import java.io.Serializable;

@Deprecated
public enum AdFormat {
    /**
     * The offer wall ad format.
     */
    OFFER_WALL("ofw"),

    UNKNOWN("unknown");

    private final String description;

    AdFormat(String description) {
        this.description = description;
    }

    public static AdFormat fromIntent(@NonNull Intent intent) {
        Serializable serializableExtra;
        // A null intent or an absent extra gives UNKNOWN; an extra of another type under this key
        // fails the cast.
        if (intent != null && (serializableExtra = intent.getSerializableExtra("EXTRA_AD_FORMAT")) != null) {
            return (AdFormat) serializableExtra;
        }

        return AdFormat.UNKNOWN;
    }

    @Override
    public String toString() {
        return this.description;
    }
}
