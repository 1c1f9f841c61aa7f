/*
 * Loads a HyprMX banner on the UI executor and then hands it out when it is shown. load() looks up
 * the placement, picks a size from the device type, builds the native view and starts the load.
 * The view's holder is stored in bannerView for a later show(). show() removes the placement from
 * the shared cache and queues a task on the same executor that emits either the banner or
 * NOT_READY on the display event stream.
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
import com.hyprmx.android.sdk.placement.Placement
import java.util.concurrent.ExecutorService

/**
 * Cached HyprMX banner ad. The banner view is created and loaded on the UI thread
 * and handed to the display event stream when the ad is shown.
 */
class HyprMxCachedBannerAd(
    private val hyprMXWrapper: HyprMXWrapper,
    private val context: Context,
    val fetchFuture: SettableFuture<DisplayableFetchResult>,
    private val placementName: String,
    private val uiThreadExecutorService: ExecutorService,
    private val adsCache: CacheAdHandler,
    private val screenUtils: ScreenUtils,
    private val hyprMXBannerViewFactory: HyprMXBannerViewFactory,
    val adDisplay: AdDisplay
) : CachedAd2<Placement>() {

    /**
     * Written only by the UI task queued in load(), and read by the task queued in show(). It
     * stays null until load's task has run, and in that case show() reports NOT_READY.
     */
    private var bannerView: HyprMXBannerViewHolder? = null

    /**
     * Returns true whatever the load state is, so a show() that comes before the banner exists
     * still goes ahead and emits NOT_READY.
     */
    override fun isAvailable(): Boolean {
        return true
    }

    override fun show(): AdDisplay {
        Logger.debug("HyprMXCachedBannerAd - show() triggered")
        // Drops this placement's entry from the static cache before displaying, so the same cached
        // ad is not served again under this name.
        CacheAdHandler.cachedAds.remove(placementName)

        // The view is checked inside the UI task rather than at call time, so a load task queued
        // earlier on this executor can still supply it.
        uiThreadExecutorService.execute {
            val view = bannerView
            if (view != null)
                adDisplay.displayEventStream.sendEvent(DisplayResult(view))
            else
                adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }
        return adDisplay
    }

    fun load() {
        Logger.debug("HyprMXCachedBannerAd - load() triggered")

        uiThreadExecutorService.execute {
            val placement = hyprMXWrapper.hyprMX.getPlacement(placementName)

            // Tablets get a 728x90 custom size and every other device gets 320x50.
            val size: HyprMXBannerSize.HyprMXAdSizeCustom =
                if (screenUtils.isTablet) {
                    HyprMXBannerSize.HyprMXAdSizeCustom (728, 90)
                } else {
                    HyprMXBannerSize.HyprMXAdSizeCustom (320, 50)
                }

            // One listener instance serves both as the view's listener and as the load callback,
            // and it is bound to this ad and the placement.
            val bannerLoadListener = BannerLoadListener(this, placement)
            val nativeBannerView = HyprMXBannerView(context, null, placementName, size)
            nativeBannerView.setListener(bannerLoadListener)
            // The holder is stored before loadAd starts, so a show() processed after this task
            // receives the view even if the load has not finished.
            bannerView = HyprMXBannerViewHolder(nativeBannerView)
            nativeBannerView.loadAd(bannerLoadListener)
        }
    }
}
