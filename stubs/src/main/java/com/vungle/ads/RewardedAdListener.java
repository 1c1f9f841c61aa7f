/* Stand-in for the Liftoff Monetize (Vungle) SDK's RewardedAdListener (ad SDK); only the members this project calls. */
package com.vungle.ads;

public interface RewardedAdListener extends BaseAdListener {
    void onAdRewarded(BaseAd baseAd);
}
