/*
 * Handles the outcome of a placement request and decides what the lifecycle consumer bwf does next
 * for this chainIndex. It either schedules or resets automatic re-requests and either schedules a
 * show success or a show failure. Requests flagged as fallback-fill replacers never schedule show
 * callbacks. They only affect re-requests.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.ConcurrencyErrors
import com.fyber.fairbid.common.concurrency.SettableFuture

class MediationRequestCallback(
    settableFuture: SettableFuture<PlacementRequestResult>,
    val bwf: BaseLifecycleEventConsumer,
    val chainIndex: Int
) : ConcurrencyErrors.ResultListener<PlacementRequestResult?>(
    settableFuture
) {

    /**
     * The exception argument is not read. A null result is handled the same way as a failed
     * request.
     */
    override fun onResult(mediationRequestResult: PlacementRequestResult?, e: Exception?) {
        if (mediationRequestResult != null) {
            val auctionData = mediationRequestResult.networkResult()
            if (auctionData != null) {
                if (mediationRequestResult.fallbackCheck()?.enabled == true) {
                    val impressionData = auctionData.getPricingValue()
                    // Only auction-type fallback data carries a price, otherwise 1000 is used
                    val fallbackIneligibilityValue =
                        mediationRequestResult.auctionResult()?.fallbackInfo()?.let { fallbackResultData ->
                            when (fallbackResultData) {
                                is FallbackInfo.FmpAuctionResult,
                                is FallbackInfo.AuctionResultData -> fallbackResultData.price()
                                else -> null
                            }
                        } ?: 1000.0

                    val fallbackInELAThreshold =
                        (mediationRequestResult.placement().options["fallback_threshold_on_request", 1.0] as Number).toDouble()

                    // Schedules a re-request when the network price falls below the fallback price
                    // times the threshold option, which defaults to 1.0. For example, price 2.0
                    // against fallback 3.0 with threshold 1.0 schedules one. With no priced
                    // fallback the bar is 1000.0, and any lower price schedules one.
                    if (impressionData < fallbackIneligibilityValue * fallbackInELAThreshold) {
                        bwf.autoRequestController.scheduleAutoRequest(
                            bwf.adType,
                            chainIndex,
                            true
                        )
                    } else {
                        bwf.autoRequestController.resetAutoRequest(
                            chainIndex,
                            false
                        )
                    }
                } else {
                    bwf.autoRequestController.resetAutoRequest(
                        chainIndex,
                        false
                    )
                }
                // A filled result schedules show success unless the request is a fill replacer,
                // whichever re-request branch ran above.
                if (!mediationRequestResult.mediationRequest().isFallbackFillReplacer) {
                    bwf.scheduleShowSuccess(chainIndex)
                }
            } else {
                // No network result means no fill: a non-replacer schedules show failure, and a
                // re-request is scheduled with the replacer flag passed through.
                val isReplacer =
                    mediationRequestResult?.mediationRequest()?.isFallbackFillReplacer ?: false
                if (!isReplacer) {
                    bwf.scheduleShowFailure(chainIndex)
                }
                bwf.autoRequestController.scheduleAutoRequest(
                    bwf.adType,
                    chainIndex,
                    isReplacer
                )
            }
        } else {
            // Here the result is null, so the safe calls give false: show failure is always
            // scheduled, and the re-request gets false.
            val isReplacer =
                mediationRequestResult?.mediationRequest()?.isFallbackFillReplacer ?: false
            if (!isReplacer) {
                bwf.scheduleShowFailure(chainIndex)
            }
            bwf.autoRequestController.scheduleAutoRequest(
                bwf.adType,
                chainIndex,
                isReplacer
            )
        }
    }
}
