/* Stand-in for Google Mobile Ads' AdManagerInterstitialAdLoadCallback (ad SDK); only the members this project calls. */
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.LoadAdError;

public abstract class AdManagerInterstitialAdLoadCallback {
    public AdManagerInterstitialAdLoadCallback() {
    }

    public void onAdLoaded(AdManagerInterstitialAd ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
