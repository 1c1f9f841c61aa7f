/*
 * The callbacks an app receives for its interstitial placements, each with the placement id:
 * availability changes, the start of a request, and the show, click, hide and show failure of
 * an ad (the last two with the impression data).
 */
package com.fyber.fairbid.ads.interstitial

import com.fyber.fairbid.ads.ImpressionData

interface InterstitialListener {
    fun onShow(placementId: String, impressionData: ImpressionData)

    fun onClick(placementId: String)

    fun onHide(placementId: String)

    fun onShowFailure(placementId: String, impressionData: ImpressionData)

    fun onAvailable(placementId: String)

    fun onUnavailable(placementId: String)

    fun onRequestStart(placementId: String, requestId: String)
}
