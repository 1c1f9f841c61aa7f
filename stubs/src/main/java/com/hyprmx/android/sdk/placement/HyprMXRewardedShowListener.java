/* Stand-in for the HyprMX SDK's HyprMXRewardedShowListener (ad SDK); only the members this project calls. */
package com.hyprmx.android.sdk.placement;

public interface HyprMXRewardedShowListener extends HyprMXShowListener {
    void onAdRewarded(Placement placement, String rewardName, int rewardValue);
}
