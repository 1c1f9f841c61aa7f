/*
 * Turns BidMachine interstitial callbacks into the adapter's display events and lifecycle hooks. A
 * successful load shows the ad straight away when it can be shown, and otherwise reports
 * NOT_READY. Load failures, show failures and expiry are each converted with toDisplayResult and
 * sent on the display event stream. Impression, click and close go to the adapter's onImpression,
 * onClick and onClose.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger

import io.bidmachine.interstitial.InterstitialAd
import io.bidmachine.interstitial.InterstitialListener
import io.bidmachine.utils.BMError

internal class BidMachineInterstitialListener(
    val interstitialAdapter: BidMachineInterstitialAdapter
) : InterstitialListener {

    override fun onAdLoaded(ad: InterstitialAd) {
        val internalBannerAd = ad
        Logger.debug("BidMachineInterstitialListener - onAdLoaded")
        // If the loaded ad cannot be shown, NOT_READY is sent instead, and show() is not called.
        if (internalBannerAd.canShow()) {
            internalBannerAd.show()
        } else {
            Logger.debug("BidMachineInterstitialAdapter - onShowError() called")
            interstitialAdapter.display.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }
    }

    override fun onAdLoadFailed(ad: InterstitialAd, error: BMError) {
        Logger.debug("BidMachineInterstitialListener - onAdLoadFailed")
        // The BidMachine error is converted into a DisplayResult so the display stream sees a
        // failure rather than waiting.
        val displayResult = error.toDisplayResult()
        Logger.debug("BidMachineInterstitialAdapter - onShowError() called")
        interstitialAdapter.display.displayEventStream.sendEvent(displayResult)
    }

    override fun onAdImpression(ad: InterstitialAd) {
        Logger.debug("BidMachineInterstitialListener - onAdImpression")
        interstitialAdapter.onImpression()
    }

    override fun onAdShowFailed(ad: InterstitialAd, error: BMError) {
        Logger.debug("BidMachineInterstitialListener - onAdShowFailed")
        Logger.debug("BidMachineInterstitialAdapter - onLoadError() called")
        val displayResult: DisplayResult = error.toDisplayResult()
        interstitialAdapter.display.displayEventStream.sendEvent(displayResult)
    }

    override fun onAdClicked(ad: InterstitialAd) {
        Logger.debug("BidMachineInterstitialListener - onAdClicked")
        interstitialAdapter.onClick()
    }

    override fun onAdExpired(ad: InterstitialAd) {
        Logger.debug("BidMachineInterstitialListener - onAdExpired")
        // Expiry carries no error object, so the BMError.Expired constant is used to go through
        // the same toDisplayResult conversion as the other failures.
        val error = BMError.Expired
        Logger.debug("BidMachineInterstitialAdapter - onLoadError() called")
        val displayResult: DisplayResult = error.toDisplayResult()
        interstitialAdapter.display.displayEventStream.sendEvent(displayResult)
    }

    override fun onAdClosed(ad: InterstitialAd, fullscreen: Boolean) {
        Logger.debug("BidMachineInterstitialListener - onAdClosed")
        interstitialAdapter.onClose()
    }
}
