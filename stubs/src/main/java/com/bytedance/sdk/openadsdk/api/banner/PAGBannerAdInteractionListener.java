/* Stand-in for the Pangle SDK's PAGBannerAdInteractionListener (ad SDK); only the members this project calls. */
package com.bytedance.sdk.openadsdk.api.banner;

public interface PAGBannerAdInteractionListener {
    void onAdShowed();

    void onAdClicked();

    void onAdDismissed();
}
