/* Stand-in for Google's next-gen mobile ads SDK OnAdapterInitializationCompleteListener (ad SDK); only the members this project calls. */
package com.google.android.libraries.ads.mobile.sdk.initialization;

public interface OnAdapterInitializationCompleteListener {
    void onAdapterInitializationComplete(InitializationStatus status);
}
