/* Stand-in for the Ogury SDK's OguryRewardedAdListener (ad SDK); only the members this project calls. */
package com.ogury.ad;

public interface OguryRewardedAdListener {
    void onAdLoaded(OguryRewardedAd ad);

    void onAdImpression(OguryRewardedAd ad);

    void onAdClicked(OguryRewardedAd ad);

    void onAdRewarded(OguryRewardedAd ad, OguryReward reward);

    void onAdClosed(OguryRewardedAd ad);

    void onAdError(OguryRewardedAd ad, OguryAdError error);
}
