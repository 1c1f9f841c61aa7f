/* Stand-in for the Liftoff Monetize (Vungle) SDK's BannerAdListener (ad SDK); only the members this project calls. */
package com.vungle.ads;

public interface BannerAdListener extends BaseAdListener {
}
