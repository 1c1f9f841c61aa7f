/*
 * Holds one HyprMX banner for a placement, loaded on the UI executor and handed out by show().
 * startLoad builds a banner view sized 728x90 on tablets and 320x50 otherwise, stores it as
 * loadedBanner and starts loading with a HyprMXCachedBannerListener. show() removes the placement
 * from HyprMXAdsCache.banners. On the UI executor it then sends the loaded banner, or NOT_READY
 * when none was stored, as the display result.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.hyprmx.android.sdk.banner.HyprMXBannerSize
import com.hyprmx.android.sdk.banner.HyprMXBannerView
import java.util.concurrent.ExecutorService

internal class HyprMXCachedBannerAd(
    val hyprMXWrapper: HyprMXWrapper,
    val context: Context,
    val fetchFuture: SettableFuture<DisplayableFetchResult>,
    val placementName: String,
    val uiThreadExecutorService: ExecutorService,
    val adsCache: HyprMXAdsCache,
    val screenUtils: ScreenUtils
) : CachedInterstitialBase() {

    val hyprMXBannerViewFactory = HyprMXBannerViewFactory()
    val adDisplay: AdDisplay = AdDisplay.newBuilder().build()

    var loadedBanner: HyprMXLoadedBanner? = null

    /**
     * Always reports available; whether a banner exists is decided only when show() sends its
     * display result.
     */
    override fun isAvailable(): Boolean = true
    override fun show(): AdDisplay {
        Logger.debug("HyprMXCachedBannerAd - show() triggered")

        HyprMXAdsCache.banners.remove(placementName)

        uiThreadExecutorService.execute { sendDisplayResult(adDisplay) }

        return adDisplay
    }

    fun startLoad() {
        Logger.debug("HyprMXCachedBannerAd - load() triggered")

        uiThreadExecutorService.execute { loadBannerAd() }
    }

    private fun sendDisplayResult(display: AdDisplay) {
        loadedBanner?.let {
            display.displayEventStream.sendEvent(DisplayResult(it))
        } ?: run {
            display.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }
    }

    private fun loadBannerAd() {
        val placement = hyprMXWrapper.hyprMX.getPlacement(placementName)
        val hyprMXBannerViewSize = if (screenUtils.isTablet) HyprMXBannerSize.HyprMXAdSizeCustom(
            728,
            90
        ) else HyprMXBannerSize.HyprMXAdSizeCustom(320, 50)

        val loadListener = HyprMXCachedBannerListener(this, placement)
        val hyprMXBannerView =
            HyprMXBannerView(context, null, placementName, hyprMXBannerViewSize)
        hyprMXBannerView.setListener(loadListener)

        // loadedBanner is set before loading finishes, so a show() from this point on sends the
        // banner view even if its load has not completed.
        this.loadedBanner = HyprMXLoadedBanner(hyprMXBannerView)
        hyprMXBannerView.loadAd(loadListener)
    }

}
