/*
 * Manages an AppLovin banner whose view is built, loaded and shown through the UI thread executor.
 * Results flow out through the fetch future and the shared AdDisplay. The constructor queues view
 * creation before any load or show can be queued, so with an executor that runs tasks in order,
 * the view exists when those tasks run. Loading attaches one AppLovinBannerListener for load,
 * click and display callbacks. Showing wraps the view and sends it on the display stream.
 */
package com.fyber.fairbid

import android.content.Context
import com.applovin.adview.AppLovinAdView
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinSdk
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import java.util.concurrent.ExecutorService

class AppLovinBannerAd(
        private val instanceId: String,
        context: Context,
        deviceUtils: ScreenUtils,
        appLovinSdk: AppLovinSdk,
        val fetchFuture: SettableFuture<DisplayableFetchResult>,
        private val uiThreadExecutorService: ExecutorService,
        val adDisplay: AdDisplay,
        private val bannerAdFactory: AppLovinBannerFactory
) : AppLovinCachedAd() {

    private var adView: AppLovinAdView? = null
    /**
     * Tablets get the leaderboard size; other devices get the standard banner size.
     */
    private val bannerSize =
        if (deviceUtils.isTablet) AppLovinAdSize.LEADER else AppLovinAdSize.BANNER

    init {
        uiThreadExecutorService.execute {
            createAdView(appLovinSdk, context)
        }
    }

    private fun createAdView(appLovinSdk: AppLovinSdk, context: Context) {
        adView = AppLovinAdView(appLovinSdk, bannerSize, instanceId, context)
    }

    fun load() {
        uiThreadExecutorService.execute { loadAd() }
    }

    private fun loadAd() {
        val appLovinAdView = adView
        if (appLovinAdView != null) {
            val listener = AppLovinBannerListener(this)
            appLovinAdView.setAdLoadListener(listener)
            appLovinAdView.setAdClickListener(listener)
            appLovinAdView.setAdDisplayListener(listener)
            appLovinAdView.loadNextAd()
        } else {
            // Without a view, the fetch fails at once with a configuration error instead of
            // waiting for callbacks.
            fetchFuture.set(
                    DisplayableFetchResult(FetchFailure(RequestFailure.CONFIGURATION_ERROR,
                            "No banner ad")))
        }
    }

    override fun isAvailable(): Boolean {
        // Always true, because readiness is checked only when showAd runs on the UI thread.
        return true
    }

    override fun show(): AdDisplay {
        // The AdDisplay is returned before the view is checked, so callers learn of a missing view
        // through a NOT_READY event.
        uiThreadExecutorService.execute { showAd(adDisplay) }
        return adDisplay
    }

    private fun showAd(adDisplay: AdDisplay) {
        val adView = adView
        if (adView != null) {
            val display = AppLovinBannerWrapper(adView)
            adDisplay.displayEventStream.sendEvent(DisplayResult(display))
        } else {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }
    }
}
