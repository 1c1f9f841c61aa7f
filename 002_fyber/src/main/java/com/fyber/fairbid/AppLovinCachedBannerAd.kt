/*
 * Wraps an AppLovin banner view as a cached ad. The view is built by a factory in a task queued on
 * the UI executor during construction. load and show queue their own work on that executor after
 * it. If the factory returned null, load completes fetchFuture with a configuration failure and
 * show emits NOT_READY. Otherwise load registers one listener built from this ad and requests an
 * ad, and show wraps the view in a display result.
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

internal class AppLovinCachedBannerAd(
    private val instanceId: String,
    context: Context,
    deviceUtils: ScreenUtils,
    appLovinSdk: AppLovinSdk,
    val fetchFuture: SettableFuture<DisplayableFetchResult>,
    private val uiThreadExecutorService: ExecutorService,
    val adDisplay: AdDisplay,
    private val bannerAdFactory: BannerAdFactory
) : BaseCachedAd() {
    private var bannerAdView: AppLovinAdView? = null
    /**
     * Tablets get the wider leaderboard size; every other device gets the standard banner size.
     */
    private val bannerSize: AppLovinAdSize =
        if (deviceUtils.isTablet) AppLovinAdSize.LEADER else AppLovinAdSize.BANNER

    init {
        // Creation is deferred to the executor, so bannerAdView is null until this task has run.
        uiThreadExecutorService.execute {
            bannerAdView =
                bannerAdFactory.createAdView(instanceId, appLovinSdk, bannerSize, context)
        }
    }

    fun load() {
        uiThreadExecutorService.execute {
            bannerAdView?.run {
                // One listener instance, built from this cached ad, is registered for load, click
                // and display callbacks alike.
                AppLovinAdListener(this@AppLovinCachedBannerAd).let {
                    setAdLoadListener(it)
                    setAdClickListener(it)
                    setAdDisplayListener(it)
                }
                loadNextAd()
            } ?: fetchFuture.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.CONFIGURATION_ERROR, "No banner ad"
                    )
                )
            )
        }
    }

    override fun show(): AdDisplay {
        adDisplay.apply {
            uiThreadExecutorService.execute {
                // A null view emits NOT_READY instead of failing, so callers always receive a
                // display event.
                bannerAdView?.let {
                    displayEventStream.sendEvent(DisplayResult(AppLovinBannerDisplay(it)))
                } ?: displayEventStream.sendEvent(DisplayResult.NOT_READY)
            }
        }
        // Returned at once; the display result arrives later through displayEventStream, when the
        // queued task runs.
        return adDisplay
    }

    /**
     * Reports available unconditionally, even before the view exists or has loaded.
     */
    override fun isAvailable(): Boolean = true

    /**
     * Creation seam for the banner view; implementations may return null, which load and show
     * treat as no banner.
     */
    interface BannerAdFactory {
        fun createAdView(
            instanceId: String, appLovinSdk: AppLovinSdk, bannerSize: AppLovinAdSize, context: Context
        ): AppLovinAdView?
    }

    internal class DefaultBannerAdFactory : BannerAdFactory {
        override fun createAdView(
            instanceId: String, appLovinSdk: AppLovinSdk, bannerSize: AppLovinAdSize, context: Context
        ): AppLovinAdView = AppLovinAdView(appLovinSdk, bannerSize, instanceId, context)
    }
}
