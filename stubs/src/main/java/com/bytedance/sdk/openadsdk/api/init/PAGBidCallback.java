/* Stand-in for the Pangle SDK's PAGBidCallback (ad SDK); only the members this project calls. */
package com.bytedance.sdk.openadsdk.api.init;

public interface PAGBidCallback {
    void onBiddingTokenCollected(String token);

    void onBiddingTokenFailed(PAGBidError error);
}
