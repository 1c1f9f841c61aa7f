/*
 * Receives the outcome of showing a mediated placement: the display result, the fallback
 * controller that ran the show and the AdDisplay it was shown on. DisplayManager2 calls it; the
 * banner view passes one per auction.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult

fun interface DisplayResultListener {
    fun onRequestFinished(
        displayResult: DisplayResult,
        placementShow: ShowFallbackController,
        adDisplay: AdDisplay
    )
}
