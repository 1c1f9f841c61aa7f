/*
 * Starts a Bigo rewarded-video load for one slot and returns a future handed to
 * BigoRewardedLoadListener, which receives the load callbacks. When the fetch options carry a PMN
 * ad, its markup is passed as the bid, and the extra JSON string is attached to the loader.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import sg.bigo.ads.api.RewardVideoAdLoader
import sg.bigo.ads.api.RewardVideoAdRequest

class BigoRewardedFetcher(
    private val slotId: String,
    private val extJsonString: String,
    private val bigoAdsApiWrapper: BigoAdsApiWrapper
) : AdFetcher {
    private val logTag = "BigoAdsRewardedAdapter"

    override fun fetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("$logTag - load() called")

        val result = SettableFuture.create<DisplayableFetchResult>()

        val pmnAd = fetchOptions.pmnAd

        if (pmnAd != null) {
            Logger.debug("$logTag - PMN = $pmnAd")
        }

        val bidAd = fetchOptions.pmnAd
        val builder = RewardVideoAdRequest.Builder().withSlotId(slotId)
        if (bidAd != null) {
            builder.withBid(bidAd.markup)
        }
        val request = builder.build()
        RewardVideoAdLoader.Builder()
            .withAdLoadListener(BigoRewardedLoadListener(result))
            .withExt(extJsonString)
            .build()
            .loadAd(request)

        // The future is returned right after loadAd is called, and its outcome depends on the
        // listener setting it, so callers must wait on it.
        return result
    }
}
