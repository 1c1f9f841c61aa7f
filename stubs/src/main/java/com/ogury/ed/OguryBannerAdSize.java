/* Stand-in for the Ogury SDK's (older API) OguryBannerAdSize (ad SDK); only the members this project calls. */
package com.ogury.ed;

public enum OguryBannerAdSize {
    SMALL_BANNER_320x50
}
