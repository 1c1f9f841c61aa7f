/*
 * Starts a Bigo rewarded video load for one slot and returns a future. The
 * BigoRewardedLoadListener given to the loader completes that future. The future is returned as
 * soon as loading starts, so callers must wait on it for the outcome.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.protocol.TpnAdLoader
import sg.bigo.ads.api.RewardVideoAdLoader
import sg.bigo.ads.api.RewardVideoAdRequest

class BigoRewardedAdLoader(
    val slotId: String,
    val extJsonString: String,
) : TpnAdLoader {

    val bigoAdsApiWrapper = BigoAdsApiWrapper

    override fun load(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("BigoAdsRewardedAdapter - load() called")

        val fetchResult = SettableFuture.create<DisplayableFetchResult>()
        fetchOptions.pmnAd?.also { ad ->
            Logger.debug("BigoAdsRewardedAdapter - PMN = $ad")
        }
        val pmnAd = fetchOptions.pmnAd
        // When the fetch options carry a pmnAd, its markup is attached through withBid; otherwise
        // the request names only the slot.
        val request = RewardVideoAdRequest.Builder()
            .withSlotId(slotId)
            .apply {
                pmnAd?.run { withBid(markup) }
            }
            .build()
        RewardVideoAdLoader.Builder()
            .withAdLoadListener(
                BigoRewardedLoadListener(fetchResult)
            )
            .withExt(extJsonString)
            .build()
            .loadAd(request)

        return fetchResult
    }

}
