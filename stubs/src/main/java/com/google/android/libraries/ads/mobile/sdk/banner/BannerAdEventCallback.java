/* Stand-in for Google's next-gen mobile ads SDK BannerAdEventCallback (ad SDK); only the members this project calls. */
package com.google.android.libraries.ads.mobile.sdk.banner;

public interface BannerAdEventCallback {
    default void onAdClicked() {
    }

    default void onAdImpression() {
    }
}
