package com.fyber.fairbid.ads.nativead

/**
 * A listener to receive related load callbacks.
 */
public interface NativeAdLoadListener {

    /**
     * Called when a native ad is loaded.
     * @param placementId A string with the Placement ID associated with the ad.
     * @param nativeAd the [NativeAd] instance.
     *
     * `nativeAd.adListener` should be set to receive native ad lifecycle events through its instance of [NativeAdListener].
     */
    public fun onLoad(placementId: String, nativeAd: NativeAd)

    /**
     * Called when the load fails to return the native ad.
     * @param placementId A string with the Placement ID associated with the request.
     * @param error The [NativeAdError] object with all the information about the failure.
     */
    public fun onFailedToLoad(placementId: String, error: NativeAdError)

    /**
     * Called when the request starts.
     * @param placementId A string with the Placement ID associated with the request.
     * @param requestId A string identifying this request.
     */
    public fun onRequestStart(placementId: String, requestId: String)
}
