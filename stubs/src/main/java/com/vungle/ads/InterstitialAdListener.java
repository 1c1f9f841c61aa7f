/* Stand-in for the Liftoff Monetize (Vungle) SDK's InterstitialAdListener (ad SDK); only the members this project calls. */
package com.vungle.ads;

public interface InterstitialAdListener extends BaseAdListener {
}
