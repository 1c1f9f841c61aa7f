/*
 * Adapts a BidMachine rewarded ad to the fetch and display contract. fetch sends the request and
 * returns fetchFuture, which onLoad completes with this adapter and onLoadError fails. show sets
 * the full-screen listener and loads the ad from the same request. Display outcomes, clicks,
 * closes and rewards are pushed into adDisplay. The listener objects call back into the on*
 * methods, and price reads the AuctionResult stored by onLoad.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import io.bidmachine.models.AuctionResult
import io.bidmachine.rewarded.RewardedAd
import io.bidmachine.rewarded.RewardedRequest
import io.bidmachine.utils.BMError

class BidMachineRewardedAdapter(
    private val context: Context,
    placementID: String
): AdFetcher, DisplayableAdapter, InternalCachedAd {

    /**
     * One future is shared by every fetch call, so repeated fetches return the same instance.
     */
    val fetchFuture = SettableFuture.create<DisplayableFetchResult>()
    val adDisplay: AdDisplay = AdDisplay.newBuilder().build()

    private val rewardedRequest = RewardedRequest.Builder()
        .setPlacementId(placementID)
        .setListener(RewardedAdRequestListener(this))
        .build()
    private val rewardedAd = RewardedAd(context)

    /**
     * Assigned in onLoad. Reading price before then throws UninitializedPropertyAccessException.
     */
    private lateinit var auctionResult: AuctionResult

    override fun fetch(options: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("BidMachineRewardedAdapter - load() called")

        rewardedRequest.request(context)

        return fetchFuture
    }

    override fun show(): AdDisplay {
        Logger.debug("BidMachineRewardedAdapter - show() called")

        rewardedAd.setListener(RewardedAdFullScreenListener(this))

        rewardedAd.load(rewardedRequest)

        return adDisplay
    }

    /**
     * Availability follows the request's expiry, not whether show has already run.
     */
    override fun isAvailable() = !rewardedRequest.isExpired

    override fun onImpression() {
        Logger.debug("BidMachineRewardedAdapter - onImpression() called")

        adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onClose() {
        Logger.debug("BidMachineRewardedAdapter - onClose() called")

        adDisplay.closeListener.set(true)
    }

    override fun onClick() {
        Logger.debug("BidMachineRewardedAdapter - onClick() called")

        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onReward() {
        adDisplay.rewardListener.set(true)
    }

    override val price: Double
        get() = auctionResult.price

    override val priceInDollars: Double
        get() = price / 1000

    /**
     * Casts the callback argument to AuctionResult. Any other type throws ClassCastException
     * before the future is touched.
     */
    override fun onLoad(ad: Any): Unit = (ad as AuctionResult).let {
        Logger.debug("BidMachineRewardedAdapter - onLoad() called")

        auctionResult = it

        fetchFuture.set(DisplayableFetchResult(this))
    }

    /**
     * Load errors are reported on the display stream as a mapped DisplayResult, and complete
     * fetchFuture exceptionally.
     */
    override fun onLoadError(loadError: Any): Unit = (loadError as BMError).let {
        Logger.debug("BidMachineRewardedAdapter - onLoadError() called")

        adDisplay.displayEventStream.sendEvent(BMErrorMapper.toDisplayResult(it))
        fetchFuture.setException(RuntimeException(it.message))
    }

    /**
     * Passes an already-built DisplayResult straight to the display stream, unlike onLoadError,
     * which maps a BMError first.
     */
    override fun onShowError(displayFailure: Any): Unit = (displayFailure as DisplayResult).let {
        Logger.debug("BidMachineRewardedAdapter - onShowError() called")

        adDisplay.displayEventStream.sendEvent(it)
    }
}
