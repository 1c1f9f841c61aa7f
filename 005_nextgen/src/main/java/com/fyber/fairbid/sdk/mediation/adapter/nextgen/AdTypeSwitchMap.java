/*
 * Fills the lookup array once, when the class is initialized, giving each ad type's ordinal a
 * fixed index from 1 to 4.
 */
package com.fyber.fairbid.sdk.mediation.adapter.nextgen;

import com.fyber.fairbid.internal.Constants;

/**
 * Maps each ad type's ordinal to the case index used when switching over ad types.
 */
public abstract class AdTypeSwitchMap {
    public static final int[] $SwitchMap$com$fyber$fairbid$internal$Constants$AdType;

    static {
        // Sized from the enum itself so every ordinal is in range, and any entry not set below
        // stays 0.
        int[] map = new int[Constants.AdType.values().length];
        // Each entry is guarded on its own, so a constant missing at run time leaves only its own
        // slot at 0.
        try {
            map[Constants.AdType.INTERSTITIAL.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[Constants.AdType.REWARDED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[Constants.AdType.BANNER.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[Constants.AdType.UNKNOWN.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$com$fyber$fairbid$internal$Constants$AdType = map;
    }
}
