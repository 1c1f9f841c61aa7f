/*
 * Reports the outcome of a BidMachine rewarded ad request to BidMachineRewardedAdapter by
 * completing its fetch future. On success, the auction result is stored on the adapter, then the
 * future gets a displayable result wrapping the adapter. On failure or expiry, the future gets a
 * result carrying a FetchFailure mapped from the BidMachine error code.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

import io.bidmachine.models.AuctionResult
import io.bidmachine.rewarded.RewardedRequest
import io.bidmachine.utils.BMError

class RewardedAdRequestListener(
    val rewardedAdapter: BidMachineRewardedAdapter
) : RewardedRequest.AdRequestListener {
    override fun onRequestSuccess(rewardedRequest: RewardedRequest, auctionResult: AuctionResult) {
        Logger.debug("BidMachineRewardedAdRequestListener - onRequestSuccess")
        Logger.debug("BidMachineRewardedAdapter - onLoad() called")
        // The auction result is stored before the future completes, so code that reacts to the
        // future finds it on the adapter.
        rewardedAdapter.auctionResult =
            auctionResult
        rewardedAdapter.fetchFuture.set(DisplayableFetchResult(rewardedAdapter))
    }

    override fun onRequestFailed(rewardedRequest: RewardedRequest, error: BMError) {
        Logger.debug("BidMachineRewardedAdRequestListener - onRequestFailed")
        Logger.debug("BidMachineRewardedAdapter - onFetchError() called; bmError: $error")
        // Code 102 maps to TIMEOUT, 103 to NO_FILL and any other code to UNKNOWN; for example,
        // code 103 gives a NO_FILL result.
        rewardedAdapter.fetchFuture.set(DisplayableFetchResult(
            when (error.code) {
                102 -> FetchFailure.TIMEOUT
                103 -> FetchFailure.NO_FILL
                else -> FetchFailure.UNKNOWN
            }
        ))
    }

    override fun onRequestExpired(rewardedRequest: RewardedRequest) {
        Logger.debug("BidMachineRewardedAdRequestListener - onRequestExpired")
        // Expiry runs the library's RequestExpired error through the same code mapping.
        val bmError = BMError.RequestExpired
        Logger.debug("BidMachineRewardedAdapter - onFetchError() called; bmError: $bmError")
        rewardedAdapter.fetchFuture.set(DisplayableFetchResult(
            when (bmError.code) {
                102 -> FetchFailure.TIMEOUT
                103 -> FetchFailure.NO_FILL
                else -> FetchFailure.UNKNOWN
            }
        ))
    }
}
