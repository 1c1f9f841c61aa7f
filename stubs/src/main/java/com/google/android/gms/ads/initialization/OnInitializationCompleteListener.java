/* Stand-in for Google Mobile Ads' OnInitializationCompleteListener (ad SDK); only the members this project calls. */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
