/* Stand-in for the Pangle SDK's PAGBannerAdLoadListener (ad SDK); only the members this project calls. */
package com.bytedance.sdk.openadsdk.api.banner;

public interface PAGBannerAdLoadListener {
    void onAdLoaded(PAGBannerAd ad);

    void onError(int code, String message);
}
