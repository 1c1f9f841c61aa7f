/* Stand-in for the Pangle SDK's PAGNativeAdLoadListener (ad SDK); only the members this project calls. */
package com.bytedance.sdk.openadsdk.api.nativeAd;

public interface PAGNativeAdLoadListener {
    void onAdLoaded(PAGNativeAd ad);

    void onError(int code, String message);
}
