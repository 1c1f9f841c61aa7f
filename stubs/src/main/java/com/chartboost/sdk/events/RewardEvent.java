/* Stand-in for the Chartboost SDK's RewardEvent (ad SDK); only the members this project calls. */
package com.chartboost.sdk.events;

public class RewardEvent {
    private final Object ad;
    private final int reward;

    public RewardEvent(Object ad, int reward) {
        this.ad = ad;
        this.reward = reward;
    }

    public int getReward() {
        return reward;
    }
}
