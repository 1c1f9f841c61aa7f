/* Stand-in for the Pangle SDK's PAGRewardedAdLoadListener (ad SDK); only the members this project calls. */
package com.bytedance.sdk.openadsdk.api.reward;

public interface PAGRewardedAdLoadListener {
    void onAdLoaded(PAGRewardedAd ad);

    void onError(int code, String message);
}
