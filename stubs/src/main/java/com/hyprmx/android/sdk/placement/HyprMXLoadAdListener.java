/* Stand-in for the HyprMX SDK's HyprMXLoadAdListener (ad SDK); only the members this project calls. */
package com.hyprmx.android.sdk.placement;

public interface HyprMXLoadAdListener {
    void onAdLoaded(boolean isAdAvailable);
}
