/* Stand-in for the Meta Audience Network SDK's RewardedVideoAdListener (ad SDK); only the members this project calls. */
package com.facebook.ads;

public interface RewardedVideoAdListener extends AdListener {
    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();
}
