/* Stand-in for the AdColony SDK's AdColonyRewardListener (ad SDK); only the members this project calls. */
package com.adcolony.sdk;

public interface AdColonyRewardListener {
    void onReward(AdColonyReward reward);
}
