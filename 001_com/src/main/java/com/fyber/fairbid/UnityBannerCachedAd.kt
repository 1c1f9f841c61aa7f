/*
 * Loads one Unity banner into a BannerView on the UI thread and hands it to the display layer when
 * shown. load() must run first. If there is no foreground activity, it completes the fetch with
 * SKIPPED_NO_ACTIVITY at once. Otherwise it posts view creation to uiThreadExecutorService and
 * stores the view in bannerView, the only state that show() and isAvailable() read. The
 * UnityBannerListener built around the fetch future completes that future; this class does not.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import java.util.concurrent.ExecutorService

class UnityBannerCachedAd(
    val placementId: String,
    val screenUtils: ScreenUtils,
    val activityProvider: ActivityProvider,
    val uiThreadExecutorService: ExecutorService,
) : CachedAdBase() {

    /**
     * There is one AdDisplay per cached ad: show() returns this same instance every time and only
     * pushes events into its stream.
     */
    val adDisplay: AdDisplay = AdDisplay.newBuilder().build()

    /**
     * Set only from the UI-thread task started in load(), and null until that task has run.
     */
    var bannerView: BannerView? = null

    fun load(fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("UnityAdsBannerCachedAd - load() called")
        val activity = activityProvider.getForegroundActivity()
        activity?.let {
            uiThreadExecutorService.execute {
                // Leaderboard size on tablets, standard banner size otherwise
                val bannerSize = if (screenUtils.isTablet()) {
                    UnityBannerSize(728, 90)
                } else {
                    UnityBannerSize(320, 50)
                }
                val bannerView = BannerView(activity, placementId, bannerSize)
                    .apply { listener = UnityBannerListener(fetchResult, this@UnityBannerCachedAd) }
                bannerView.load()
                // Stored right after loading starts, so from here on isAvailable() returns true
                // and show() sends a DisplayResult wrapping this view.
                this.bannerView = bannerView
            }
        } ?: run {
            fetchResult.set(DisplayableFetchResult(FetchFailure.SKIPPED_NO_ACTIVITY))
        }
    }

    override fun show(): AdDisplay {
        Logger.debug("UnityAdsBannerCachedAd - show() called")
        return adDisplay.apply {
            bannerView?.let {
                displayEventStream.sendEvent(
                    DisplayResult(
                        UnityBannerWrapper(
                            it,
                            screenUtils
                        )
                    )
                )
            } ?: displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }
    }

    override fun isAvailable(): Boolean = bannerView != null

}
