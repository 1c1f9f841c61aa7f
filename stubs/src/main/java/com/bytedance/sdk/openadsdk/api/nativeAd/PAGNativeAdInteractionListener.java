/* Stand-in for the Pangle SDK's PAGNativeAdInteractionListener (ad SDK); only the members this project calls. */
package com.bytedance.sdk.openadsdk.api.nativeAd;

public interface PAGNativeAdInteractionListener {
    void onAdShowed();

    void onAdClicked();

    void onAdDismissed();
}
