/* Stand-in for Google's next-gen mobile ads SDK AdLoadCallback (ad SDK); only the members this project calls. */
package com.google.android.libraries.ads.mobile.sdk.common;

public interface AdLoadCallback<T> {
    default void onAdLoaded(T ad) {
    }

    default void onAdFailedToLoad(LoadAdError error) {
    }
}
