/* Stand-in for Google's next-gen mobile ads SDK OnUserEarnedRewardListener (ad SDK); only the members this project calls. */
package com.google.android.libraries.ads.mobile.sdk.rewarded;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem reward);
}
