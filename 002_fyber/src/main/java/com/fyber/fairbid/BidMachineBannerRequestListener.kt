/*
 * Turns BidMachine banner request callbacks into the adapter's fetchResult. Failure and expiry
 * complete it with a failure, and success stores the auction result on the adapter and completes
 * it with the adapter itself. Both error paths share one mapping: code 102 becomes TIMEOUT, 103
 * becomes NO_FILL and any other code becomes UNKNOWN.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import io.bidmachine.banner.BannerRequest
import io.bidmachine.models.AuctionResult
import io.bidmachine.utils.BMError

internal class BidMachineBannerRequestListener (
    val bannerAdapter: BidMachineBannerAdapter
): BannerRequest.AdRequestListener {

    private val tag: String = "BidMachineBannerAdRequestListener"

    override fun onRequestFailed(bannerRequest: BannerRequest, loadError: BMError) {
        Logger.debug("$tag - onRequestFailed")
        Logger.debug("BidMachineBannerAdapter - onFetchError() called; bmError: $loadError")

        bannerAdapter.fetchResult.set(
            DisplayableFetchResult(
                when (loadError.code) {
                    102 -> FetchFailure.TIMEOUT
                    103 -> FetchFailure.NO_FILL
                    else -> FetchFailure.UNKNOWN
                }
            )
        )
    }

    override fun onRequestExpired(bannerRequest: BannerRequest) {
        Logger.debug("$tag - onRequestExpired")

        // Expiry carries no error of its own, so it uses the RequestExpired constant. The failure
        // type then follows that constant's code through the same mapping as onRequestFailed.
        val bmError = BMError.RequestExpired
        Logger.debug("BidMachineBannerAdapter - onFetchError() called; bmError: $bmError")

        bannerAdapter.fetchResult.set(
            DisplayableFetchResult(
                when (bmError.code) {
                    102 -> FetchFailure.TIMEOUT
                    103 -> FetchFailure.NO_FILL
                    else -> FetchFailure.UNKNOWN
                }
            )
        )
    }

    override fun onRequestSuccess(bannerRequest: BannerRequest, auctionResult: AuctionResult) {
        Logger.debug("$tag - onRequestSuccess")
        Logger.debug("BidMachineBannerAdapter - onLoad() called")

        // The auction result is stored before the future completes, so anything reacting to the
        // completed fetch can read it from the adapter.
        bannerAdapter.auctionResult = auctionResult
        bannerAdapter.fetchResult.set(DisplayableFetchResult(bannerAdapter))
    }

}
