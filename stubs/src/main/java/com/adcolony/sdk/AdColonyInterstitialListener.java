/* Stand-in for the AdColony SDK's AdColonyInterstitialListener (ad SDK); only the members this project calls. */
package com.adcolony.sdk;

public abstract class AdColonyInterstitialListener {
    public AdColonyInterstitialListener() {
    }

    public abstract void onRequestFilled(AdColonyInterstitial ad);

    public void onRequestNotFilled(AdColonyZone zone) {
    }

    public void onOpened(AdColonyInterstitial ad) {
    }

    public void onClicked(AdColonyInterstitial ad) {
    }

    public void onClosed(AdColonyInterstitial ad) {
    }
}
