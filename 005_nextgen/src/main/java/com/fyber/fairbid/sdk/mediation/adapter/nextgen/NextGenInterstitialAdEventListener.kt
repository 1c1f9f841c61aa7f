/*
 * Translates interstitial full-screen callbacks into the AdDisplay the caller watches: showing
 * emits DisplayResult.SUCCESS, a failed show emits an INTERNAL_ERROR result, dismissal sets the
 * close listener, an impression sets the billable impression listener, and a click emits on the
 * click stream. Success and failure share the display stream, so consumers tell them apart by the
 * DisplayResult they receive.
 */
package com.fyber.fairbid.sdk.mediation.adapter.nextgen

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback

class NextGenInterstitialAdEventListener(
    private val adDisplay: AdDisplay
) : InterstitialAdEventCallback {

    override fun onAdClicked() {
        Logger.debug("NextGenInterstitialAdEventListener - onAdClicked")
        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdDismissedFullScreenContent() {
        Logger.debug("NextGenInterstitialAdEventListener - onAdDismissedFullScreenContent")
        adDisplay.closeListener.set(true)
    }

    /**
     * Every show error maps to INTERNAL_ERROR regardless of its code; only the SDK's message is
     * kept, and no further detail is attached.
     */
    override fun onAdFailedToShowFullScreenContent(fullScreenContentError: FullScreenContentError) {
        Logger.debug("NextGenInterstitialAdEventListener - onAdFailedToShowFullScreenContent - error -> $fullScreenContentError")
        adDisplay.displayEventStream.sendEvent(
            DisplayResult(
                DisplayResult.Error(
                    DisplayResult.ErrorType.INTERNAL_ERROR,
                    fullScreenContentError.message,
                    null
                )
            )
        )
    }

    override fun onAdImpression() {
        Logger.debug("NextGenInterstitialAdEventListener - onAdImpression")
        adDisplay.billableImpressionListener.set(true)
    }

    override fun onAdShowedFullScreenContent() {
        Logger.debug("NextGenInterstitialAdEventListener - onAdShowedFullScreenContent")
        adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }
}
