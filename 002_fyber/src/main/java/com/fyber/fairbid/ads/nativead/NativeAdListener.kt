package com.fyber.fairbid.ads.nativead

import com.fyber.fairbid.ads.ImpressionData

/**
 * A listener to receive native ad lifecycle events.
 */
public interface NativeAdListener {

    /**
     * Called when the ad has been successfully shown.
     * @param placementId A string with the Placement ID associated with the show request.
     * @param impressionData The associated data for this impression.
     */
    public fun onShow(placementId: String, impressionData: ImpressionData)

    /**
     * Called when a click interaction has been detected on the native ad.
     * @param placementId A string with the Placement ID associated with the show request.
     */
    public fun onClick(placementId: String)

    /**
     * Called when there's an issue showing an already-loaded Native ad.
     * @param error The [NativeAdError] object with all the information about the failure.
     * @param placementId A string with the Placement ID associated with the show request.
     */
    public fun onError(placementId: String, error: NativeAdError)
}
