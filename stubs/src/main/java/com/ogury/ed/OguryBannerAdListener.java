/* Stand-in for the Ogury SDK's (older API) OguryBannerAdListener (ad SDK); only the members this project calls. */
package com.ogury.ed;

public interface OguryBannerAdListener extends OguryAdListener {
}
