/*
 * Builds and sends a BigoAds banner request for one slot. Each `load` call makes a fresh future,
 * picks the ad size from the banner options and adds the PMN bid markup when there is one. The
 * returned future is handed to the load listener together with the chosen size.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.protocol.TpnAdLoader
import sg.bigo.ads.api.AdSize
import sg.bigo.ads.api.BannerAdLoader
import sg.bigo.ads.api.BannerAdRequest

class BigoAdsBannerAdapter(
    private val slotId: String,
    private val extJsonString: String,
    private val screenUtils: ScreenUtils
) : TpnAdLoader {

    private val bigoAdsApiWrapper = BigoAdsApiWrapper

    override fun load(options: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("BigoAdsBannerAdapter - load() called")

        options.pmnAd?.let { pmn ->
            Logger.debug("BigoAdsBannerAdapter - PMN = $pmn")
        }

        val fetchResult = SettableFuture.create<DisplayableFetchResult>()
        val internalBannerOptions = options.internalBannerOptions

        // Only MREC maps to a medium rectangle. Null options, a null size or any other size all
        // fall back to a standard banner.
        val bigoAdSize = when (internalBannerOptions?.bannerSize) {
            BannerSize.MREC -> AdSize.MEDIUM_RECTANGLE
            else -> AdSize.BANNER
        }

        val adRequest = BannerAdRequest.Builder()
            .withSlotId(slotId)
            .withAdSizes(bigoAdSize)
            .apply {
                // The bid markup is attached only for PMN loads. Non-PMN loads send no bid.
                options.pmnAd?.let {
                    withBid(it.markup)
                }
            }
            .build()

        val adLoader = BannerAdLoader.Builder()
            .withAdLoadListener(BigoBannerAdLoadListener(fetchResult, bigoAdSize, screenUtils))
            .withExt(extJsonString)
            .build()

        adLoader.loadAd(adRequest)

        // The future goes back unfinished. Completion depends on the listener built above.
        return fetchResult
    }
}
