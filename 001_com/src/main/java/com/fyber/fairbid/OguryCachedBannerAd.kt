/*
 * Loads and shows a banner for one ad unit. load builds the banner view at a size taken from the
 * fetch options and attaches a listener that completes the shared loadFuture. It then loads either
 * bid markup or a plain request. show wraps the loaded view in a display result, so load must run
 * first, because bannerAd is lateinit.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.protocol.TpnAdLoader
import com.ogury.ad.OguryBannerAdSize
import com.ogury.ad.OguryBannerAdView

internal class OguryCachedBannerAd(
    private val oguryAPIWrapper: OguryApiWrapper,
    context: Context,
    adUnitId: String
) : BaseCachedAd(
    adUnitId,
    context,
    AdDisplay.newBuilder().supportsBillableImpressionCallback(true).build(),
    false,
), TpnAdLoader {

    /**
     * Created once per instance and returned by every load call.
     */
    private val loadFuture = SettableFuture.create<DisplayableFetchResult>()

    lateinit var bannerAd: OguryBannerAdView

    override fun load(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("OguryCachedBannerAd - load() called")

        // Only MREC maps to 300x250; any other size, or missing banner options, falls back to
        // 320x50.
        val size =
            when (fetchOptions.internalBannerOptions?.bannerSize) {
                BannerSize.MREC -> OguryBannerAdSize.MREC_300x250
                else -> OguryBannerAdSize.SMALL_BANNER_320x50
            }

        bannerAd = OguryBannerAdView(
            context,
            adUnitId,
            size,
            OguryApiWrapper.mediation.value
        ).apply {
            setListener(OguryCachedBannerAdListener(loadFuture, this@OguryCachedBannerAd))
        }

        // When the fetch carries PMN markup, the banner loads from it; otherwise it makes a plain
        // load request.
        fetchOptions.pmnAd?.markup?.let {
            bannerAd.load(it)
        } ?: bannerAd.load()

        return loadFuture
    }

    override fun show() = adDisplay.apply {
        displayEventStream.sendEvent(DisplayResult(OguryBannerDisplay(bannerAd)))
        Logger.debug("OguryCachedInterstitialAd - show() called")
    }

    /**
     * Always true, whatever the state of the load.
     */
    override fun isAvailable(): Boolean = true
}
