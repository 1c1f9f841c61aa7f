/*
 * Wraps an InterstitialAd subtype in a CachedInterstitialAd typed to the same ad class.
 */
package com.fyber.fairbid;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.jetbrains.annotations.NotNull;

public interface InterstitialAdWrapperFactory<Ad extends InterstitialAd> {
    @NotNull
    CachedInterstitialAd<Ad> wrap(@NotNull Ad ad);
}
