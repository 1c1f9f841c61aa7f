/* Stand-in for the Ogury SDK's (older API) OguryInterstitialAdListener (ad SDK); only the members this project calls. */
package com.ogury.ed;

public interface OguryInterstitialAdListener extends OguryAdListener {
}
