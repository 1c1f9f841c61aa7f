/* Stand-in for the Pangle SDK's PAGInterstitialAdInteractionListener (ad SDK); only the members this project calls. */
package com.bytedance.sdk.openadsdk.api.interstitial;

public interface PAGInterstitialAdInteractionListener {
    void onAdShowed();

    void onAdClicked();

    void onAdDismissed();
}
