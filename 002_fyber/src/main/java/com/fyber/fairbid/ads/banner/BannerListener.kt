package com.fyber.fairbid.ads.banner

import com.fyber.fairbid.ads.ImpressionData

/**
 * Optional callback for banners with specific placement ID.
 */
interface BannerListener {
    /**
     * Gets called when a banner request fails to deliver an ad.
     *
     * @param placementId a valid placement id
     * @param error a [BannerError] object describing the failure
     */
    fun onError(placementId: String, error: BannerError)

    /**
     * Gets called once the banner is successfully loaded.
     *
     * @param placementId a valid placement id
     */
    fun onLoad(placementId: String)

    /**
     * Gets called once the banner is successfully shown.
     *
     * @param placementId a valid placement id
     * @param impressionData an object with this impression info
     */
    fun onShow(placementId: String, impressionData: ImpressionData)

    /**
     * Gets called once the banner is clicked.
     *
     * @param placementId a valid placement id
     */
    fun onClick(placementId: String)

    /**
     * Gets called when a banner request starts.
     *
     * @param placementId a valid placement id
     * @param requestId the request ID associated with the call to request.
     */
    fun onRequestStart(placementId: String, requestId: String)
}
