/*
 * Requests a BidMachine banner for a placement and reports the outcome through a shared future and
 * an ad display handle. fetch picks a banner size from the fetch options, then builds and sends a
 * BannerRequest. That request's listener calls back into onLoad3 or onLoadError3, which complete
 * the fetch future. show later creates a BannerView that loads the same stored request, so fetch
 * must run before show. The price comes from the auction result stored on a successful load.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import io.bidmachine.banner.BannerRequest
import io.bidmachine.banner.BannerSize
import io.bidmachine.banner.BannerView
import io.bidmachine.models.AuctionResult
import io.bidmachine.utils.BMError

class BidMachineBannerAdapter(
    private val placementId: String,
    val screenUtils: ScreenUtils,
    private val context: Context
) : CachedFetchableAd, AdEventListener3<AuctionResult>, DisplayableAdapter {

    /**
     * Every fetch call returns this same future; onLoad3 completes it with this adapter, and
     * onLoadError3 completes it with an exception.
     */
    val fetchResult = SettableFuture.create<DisplayableFetchResult>()
    val adDisplay = AdDisplay.newBuilder()
        .supportsBillableImpressionCallback(true)
        .build()

    lateinit var bannerSize: BannerSize
    lateinit var auctionResult: AuctionResult
    private val requestHelper = BidMachineRequestFactory()
    /**
     * Assigned in fetch and reused by show, so calling show before fetch throws on the
     * uninitialized property.
     */
    private lateinit var bannerRequest: BannerRequest

    override fun fetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("BidMachineBannerAdapter - load() called")

        bannerSize = getBannerSize(fetchOptions)
        bannerRequest = BannerRequest.Builder()
            .setSize(bannerSize)
            .setPlacementId(placementId)
            .setListener(BidMachineBannerRequestListener(this))
            .build()
        bannerRequest.request(context)

        return fetchResult
    }

    override fun show(): AdDisplay {
        Logger.debug("BidMachineBannerAdapter - show() called")

        with(BannerView(context)) {
            setListener(BidMachineBannerListener(this@BidMachineBannerAdapter))
            load(bannerRequest)
        }

        return adDisplay
    }

    override fun isAvailable(): Boolean {
        Logger.debug("BidMachineBannerAdapter - isAvailable() called")
        return true
    }

    override fun onClick() {
        Logger.debug("BidMachineBannerAdapter - onClick() called")
        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun getPrice(): Double = auctionResult.price

    /**
     * Divides the auction price by 1000, so a price of 2.5 gives 0.0025.
     */
    override fun getCpm(): Double = getPrice() / 1000

    override fun onLoadError3(loadError: MarkerInterface) {
        Logger.debug("BidMachineBannerAdapter - onLoadError() called")

        // Load errors go to the display stream and complete the fetch future exceptionally. The
        // cast requires the error to be a BMError.
        adDisplay.displayEventStream.sendEvent(BMErrorMapper.toDisplayResult(loadError as BMError))
        fetchResult.setException(RuntimeException(loadError.message))
    }

    override fun onLoad3(loadedResult: Any?) {
        Logger.debug("BidMachineBannerAdapter - onLoad() called")
        // The cast requires the result to be an AuctionResult, and the stored value backs getPrice
        // and getCpm.
        auctionResult = loadedResult as AuctionResult
        fetchResult.set(DisplayableFetchResult(this))
    }

    private fun getBannerSize(fetchOptions: FetchOptions): BannerSize {
        Logger.debug("BidMachineBannerAdapter - getBannerSize() called")
        // An MREC request takes precedence over device type; otherwise tablets get 728x90 and all
        // other devices get 320x50.
        return when {
            fetchOptions.internalBannerOptions?.bannerSize == com.fyber.fairbid.ads.banner.BannerSize.MREC ->
                BannerSize.Size_300x250
            fetchOptions.isTablet ->
                BannerSize.Size_728x90
            else ->
                BannerSize.Size_320x50
        }
    }
}
