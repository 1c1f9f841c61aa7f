/* Stand-in for the AdColony SDK's AdColonyInterstitial (ad SDK); only the members this project calls.
 * show() reports opened, a click, the reward (to the reward listener set on AdColony, if any) and closed in that
 * order; a shown ad counts as expired. */
package com.adcolony.sdk;

public class AdColonyInterstitial {
    private final String zoneId;
    private final AdColonyInterstitialListener listener;
    private boolean shown;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public String getZoneID() {
        return zoneId;
    }

    public boolean isExpired() {
        return shown;
    }

    public boolean show() {
        if (shown) {
            return false;
        }
        shown = true;
        listener.onOpened(this);
        listener.onClicked(this);
        AdColonyRewardListener rewardListener = AdColony.rewardListener();
        if (rewardListener != null) {
            rewardListener.onReward(new AdColonyReward(true));
        }
        listener.onClosed(this);
        return true;
    }
}
