/*
 * Requests a Bigo banner for one fetch and returns a future that BannerLoadListener completes. The
 * slot id, the chosen size and, for PMN loads, the bid markup go into the request, while the ext
 * JSON string goes to the loader.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

import sg.bigo.ads.api.AdSize
import sg.bigo.ads.api.BannerAdLoader
import sg.bigo.ads.api.BannerAdRequest

internal class BigoBannerAdapter(
    private val slotId: String,
    private val extJsonString: String,
    private val screenUtils: ScreenUtils,
    private val bigoAdsApiWrapper: BigoAdsApiWrapper
) : AdFetcher {

    private val logTag: String = "BigoAdsBannerAdapter"

    override fun fetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {

        Logger.debug("$logTag - load() called")
        fetchOptions.pmnAd?.let { Logger.debug("$logTag - PMN = $it") }

        val fetchResult: SettableFuture<DisplayableFetchResult> = SettableFuture.create()

        // Holds the requested banner size, not a height; null options map to the standard banner
        // below.
        val height = fetchOptions.internalBannerOptions?.bannerSize

        // Only MREC gets the medium rectangle; every other size, or none, gets AdSize.BANNER.
        val bigoSizeObj: AdSize =
            if (height == BannerSize.MREC) AdSize.MEDIUM_RECTANGLE else AdSize.BANNER

        val requestBuilder = BannerAdRequest.Builder()
            .withSlotId(slotId)
            .withAdSizes(
                bigoSizeObj
            )

        fetchOptions.pmnAd?.let {
            requestBuilder.withBid(it.markup)
        }

        val request = requestBuilder.build()
        // The listener receives the chosen Bigo size and the screen utils along with the future.
        BannerAdLoader.Builder()
            .withAdLoadListener(BannerLoadListener(fetchResult, bigoSizeObj, screenUtils))
            .withExt(extJsonString)
            .build()
            .loadAd(request)

        return fetchResult
    }

}
