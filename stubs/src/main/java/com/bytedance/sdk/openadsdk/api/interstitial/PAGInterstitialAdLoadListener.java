/* Stand-in for the Pangle SDK's PAGInterstitialAdLoadListener (ad SDK); only the members this project calls. */
package com.bytedance.sdk.openadsdk.api.interstitial;

public interface PAGInterstitialAdLoadListener {
    void onAdLoaded(PAGInterstitialAd ad);

    void onError(int code, String message);
}
