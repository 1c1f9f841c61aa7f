/*
 * Loads one Bigo interstitial for a slot and returns a future that `BigoInterstitialLoadListener`
 * completes when Bigo reports the result. If the fetch carries a PMN ad, its markup is attached as
 * a bid; otherwise a plain slot request is made. The extra JSON string is passed to the loader
 * unchanged.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.protocol.TpnAdLoader
import sg.bigo.ads.api.InterstitialAdLoader
import sg.bigo.ads.api.InterstitialAdRequest

internal class BigoInterstitialLoader(
    private val slotId: String,
    private val extJsonString: String
) : TpnAdLoader {

    private val bigoAdsApiWrapper: BigoAdsApiWrapper = BigoAdsApiWrapper

    /**
     * Returns the future right away; it stays pending until the listener sets it.
     */
    override fun load(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("BigoAdsInterstitialAdapter - load() called")
        val future: SettableFuture<DisplayableFetchResult> = SettableFuture.create()

        fetchOptions.pmnAd?.let {
            Logger.debug("BigoAdsInterstitialAdapter - PMN = $it")
        }
        val pmnAd = fetchOptions.pmnAd

        val builder = InterstitialAdRequest.Builder().withSlotId(slotId)
        if (pmnAd != null) {
            builder.withBid(pmnAd.markup)
        }

        val interstitialAdRequest = builder.build()

        InterstitialAdLoader.Builder()
            .withAdLoadListener(BigoInterstitialLoadListener(future))
            .withExt(extJsonString)
            .build()
            .loadAd(interstitialAdRequest)

        return future
    }
}
