/*
 * Loads a fixed 320x50 Pangle banner and shows it through an AdDisplay. load passes the instance
 * id, plus any programmatic markup, to PAGBannerAd.loadAd with a load listener bound to this
 * adapter, and returns loadFuture. This class never completes loadFuture or assigns bannerAd
 * itself. Both depend on the listener it passes. show and isAvailable depend on bannerAd being
 * set.
 */
package com.fyber.fairbid

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.abstr.protocol.TpnAdLoader

internal class PangleBannerAdapter(private val instanceId: String,
                          private val screenUtils: ScreenUtils
) : TpnAdLoader, CachedAd {


    private val pangleBanner: PangleBannerProvider = PangleBannerProvider

    /**
     * Returned by every load call. The same future is shared across repeated loads.
     */
    val loadFuture = SettableFuture.create<DisplayableFetchResult>()

    val adDisplay: AdDisplay = AdDisplay.newBuilder()
        .supportsBillableImpressionCallback(true)
        .build()

    var bannerAd: PAGBannerAd? = null

    /**
     * Always returns the same adDisplay. When no banner is present, the display stream receives a
     * NOT_READY error instead of a display.
     */
    override fun show(): AdDisplay {
        val ad = bannerAd
        if (ad != null) {
            val display = PangleBannerDisplay(ad, screenUtils)
            ad.setAdInteractionListener(PangleBannerListener(this))
            adDisplay.displayEventStream.sendEvent(DisplayResult(display))
        } else {
            adDisplay.displayEventStream.sendEvent(
                DisplayResult(
                    DisplayResult.Error(
                        DisplayResult.ErrorType.NOT_READY,
                        "No banner ad available",
                        RequestFailure.UNAVAILABLE
                    )
                )
            )
        }
        return adDisplay
    }

    override fun isAvailable(): Boolean {
        return bannerAd != null
    }

    override fun load(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("PangleBannerAdapter - load() called.")
        val request = PAGBannerRequest(PAGBannerSize(320, 50))
        // Programmatic fetches carry markup, which is loaded as the ad string. Plain fetches load
        // by instance id alone.
        fetchOptions.pmnAd?.let {
            request.setAdString(it.markup)
        }
        PAGBannerAd.loadAd(instanceId, request, PangleBannerAdLoadListener(this))
        return loadFuture
    }
}
