/*
 * Loads and shows a Unity Ads banner for one placement. load needs a foreground activity and fails
 * the fetch at once with NO_ACTIVITY without one. Otherwise it builds the BannerView on the
 * UI-thread executor, attaches a UnityBannerListener holding the fetch future and this ad, starts
 * loading and keeps the view. show reports the kept view through the shared AdDisplay, and
 * isAvailable only checks that a view has been kept.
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

internal class UnityBannerCachedAd(
    private val placementId: String,
    private val screenUtils: ScreenUtils,
    private val activityProvider: ActivityProvider,
    private val uiThreadExecutorService: ExecutorService,
    private val adDisplay: AdDisplay
) : BaseCachedAd() {

    private var bannerView: BannerView? = null

    fun load(fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("UnityAdsBannerCachedAd - load() called")

        val activity = activityProvider.getForegroundActivity()

        if (activity != null) {
            uiThreadExecutorService.execute {
                // Tablets, as reported by ScreenUtils.isTablet, get a 728x90 banner; other devices
                // get 320x50.
                val size =
                    if (screenUtils.isTablet()) {
                        UnityBannerSize(728, 90)
                    } else {
                        UnityBannerSize(320, 50)
                    }
                BannerView(
                    activity,
                    placementId,
                    size
                ).apply {
                    listener = UnityBannerListener(fetchResult, this@UnityBannerCachedAd)
                    load()
                    // The view is stored inside the UI-thread task after load() starts, so until
                    // that task runs, show() reports NOT_READY and isAvailable is false.
                    this@UnityBannerCachedAd.bannerView = this
                }
            }
        } else {
            fetchResult.set(DisplayableFetchResult(FetchFailure.NO_ACTIVITY))
        }
    }

    override fun show(): AdDisplay {
        Logger.debug("UnityAdsBannerCachedAd - show() called")
        return adDisplay.apply {
            bannerView?.let { bannerView ->
                val displayResult =
                    DisplayResult(UnityBannerWrapper(bannerView, screenUtils))
                displayEventStream.sendEvent(displayResult)
            } ?: displayEventStream.sendEvent(DisplayResult.NOT_READY)

        }
    }

    override fun isAvailable() = bannerView != null
}
