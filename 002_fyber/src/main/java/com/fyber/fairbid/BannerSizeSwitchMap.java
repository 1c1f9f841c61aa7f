/*
 * Lookup indexed by BannerSize ordinal in which MREC maps to 1 and every other size to 0; if MREC
 * is absent at run time, the error is swallowed and all entries stay 0.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.ads.banner.BannerSize;

public final class BannerSizeSwitchMap {
    // Lookup table from BannerSize ordinals to switch case labels
    public static final int[] $SwitchMap$com$fyber$fairbid$ads$banner$BannerSize;

    static {
        int[] switchMap = new int[BannerSize.values().length];
        try {
            switchMap[BannerSize.MREC.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$com$fyber$fairbid$ads$banner$BannerSize = switchMap;
    }
}
