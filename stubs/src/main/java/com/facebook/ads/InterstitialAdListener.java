/* Stand-in for the Meta Audience Network SDK's InterstitialAdListener (ad SDK); only the members this project calls. */
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
