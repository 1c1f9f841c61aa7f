/*
 * Adapts a BidMachine interstitial to the mediation adapter interfaces. fetch sends the placement
 * request and returns a future that onLoadSuccess completes with a result wrapping this adapter,
 * or that onLoadError fails. show then sets a listener and loads the interstitial from that same
 * request. Impression, click, close and show-error callbacks go to the AdDisplay that show
 * returns. Both price getters read the AuctionResult stored on load success, so they need a
 * successful fetch first.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import io.bidmachine.interstitial.InterstitialAd
import io.bidmachine.interstitial.InterstitialRequest
import io.bidmachine.models.AuctionResult
import io.bidmachine.utils.BMError

internal class BidMachineInterstitialAdapter(
    private val context: Context,
    placementID: String
) : AdDisplayListener, DisplayableAdapter, AdEventListener {
    private val fetchResultFuture = SettableFuture.create<DisplayableFetchResult>()
    private val display = AdDisplay.newBuilder().build()
    /**
     * Built once at construction with a BidMachineLoadListener given this adapter; fetch sends it
     * and show loads the interstitial from it.
     */
    private val request = InterstitialRequest.Builder()
        .setPlacementId(placementID)
        .setListener(BidMachineLoadListener(this))
        .build()
    /**
     * Set only in onLoadSuccess; reading a price before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var auctionResult : AuctionResult
    private val interstitialAd = InterstitialAd(context)

    override fun fetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("BidMachineInterstitialAdapter - load() called")
        request.request(context)
        return fetchResultFuture
    }

    override fun show(): AdDisplay {
        Logger.debug("BidMachineInterstitialAdapter - show() called")
        interstitialAd.setListener(BidMachineInterstitialListener(this))
        interstitialAd.load(request)
        return display
    }

    /**
     * Checks only that the request has not expired, not that a load succeeded.
     */
    override fun isAvailable(): Boolean {
        return !request.isExpired
    }

    override fun onImpression() {
        Logger.debug("BidMachineInterstitialAdapter - onImpression() called")
        display.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onClose() {
        Logger.debug("BidMachineInterstitialAdapter - onClose() called")
        display.closeListener.set(true)
    }

    override fun onClick() {
        Logger.debug("BidMachineInterstitialAdapter - onClick() called")
        display.clickEventStream.sendEvent(true)
    }

    override fun getAuctionPrice(): Double {
        return auctionResult.price
    }

    override fun getPriceUsd(): Double {
        // Divides the auction price by 1000, so 2.5 becomes 0.0025.
        return getAuctionPrice() / 1000
    }

    override fun onLoadSuccess(ad: AuctionResult) {
        Logger.debug("BidMachineInterstitialAdapter - onLoad() called")
        this.auctionResult = ad
        fetchResultFuture.set(DisplayableFetchResult(this))
    }

    /**
     * Load failures are reported on the display stream and complete fetchResultFuture exceptionally.
     */
    override fun onLoadError(loadError: BMError) {
        Logger.debug("BidMachineInterstitialAdapter - onLoadError() called")

        val error = BMErrorMapper.toDisplayResult(loadError)
        display.displayEventStream.sendEvent(error)
        fetchResultFuture.setException(RuntimeException(loadError.message))
    }

    override fun onShowError(displayFailure: DisplayResult) {
        Logger.debug("BidMachineInterstitialAdapter - onShowError() called")
        display.displayEventStream.sendEvent(displayFailure)
    }
}
