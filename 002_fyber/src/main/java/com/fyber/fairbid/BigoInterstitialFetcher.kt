/*
 * Builds a Bigo interstitial ad request for one slot and starts loading it, returning a future
 * that is not yet completed. When the fetch options carry a programmatic ad, its markup is
 * attached to the request as the bid. The ext JSON string is passed to the loader rather than to
 * the request. Loading runs asynchronously, and the result reaches the caller only through the
 * future that was handed to the load listener.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import sg.bigo.ads.api.InterstitialAdLoader
import sg.bigo.ads.api.InterstitialAdRequest

class BigoInterstitialFetcher(
    val slotId: String,
    val extJsonString: String,
    val apiWrapper: BigoAdsApiWrapper,
) : AdFetcher {

    val tag = "BigoAdsInterstitialAdapter"

    override fun fetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("$tag - load() called")

        val future: SettableFuture<DisplayableFetchResult> = SettableFuture.create()

        val pmnAd = fetchOptions.pmnAd
        pmnAd?.let {
            Logger.debug("$tag - PMN = $it")
        }

        // Programmatic ads carry their bid markup in the request
        val bigoAdRequest = InterstitialAdRequest.Builder()
            .withSlotId(slotId)
            .apply { pmnAd?.let { withBid(it.markup) } }
            .build()

        // The listener receives the same future that fetch returns, so that future is how the load
        // outcome reaches the caller.
        val listener = BigoInterstitialLoadListener(future)
        val loader = InterstitialAdLoader.Builder()
            .withAdLoadListener(listener)
            .withExt(extJsonString)
            .build()
        // The future is returned straight after this call, so callers must not expect it to be
        // completed yet.
        loader.loadAd(bigoAdRequest)

        return future
    }
}
