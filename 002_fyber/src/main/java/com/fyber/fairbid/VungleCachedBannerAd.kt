/*
 * Loads and shows a single Vungle banner, using the leaderboard size on tablets and the standard
 * size otherwise. load and loadPmn only schedule work on uiThreadExecutorService. The scheduled
 * step builds a BannerAd, gives it a CachedBannerAdListener bound to the caller's future, starts
 * loading and stores the ad as value. show schedules a display step and returns adDisplay at once;
 * that step sends a DisplayResult wrapping the stored ad, or NOT_READY when no ad was stored.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.sdk.ads.PMNAd
import com.vungle.ads.BannerAd
import com.vungle.ads.BannerAdSize
import java.util.concurrent.ExecutorService

class VungleCachedBannerAd(
    private val context: Context,
    private val instanceId: String,
    private val uiThreadExecutorService: ExecutorService,
    private val screenUtils: ScreenUtils,
    private val vungleAdApiWrapper: VungleAdApiWrapper,
    private val adDisplay: AdDisplay
) : CachedAdHolder<BannerAd>() {

    /**
     * Set by loadPmn before the markup load is scheduled, and read later by loadMarkupBanner on
     * the UI executor.
     */
    private var markup: String? = null

    /**
     * Always reports available, whether or not a banner has loaded.
     */
    override fun isAvailable(): Boolean = true

    fun load(settableFuture: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("VungleCachedBannerAd - load() called")
        uiThreadExecutorService.execute {
            loadBanner(settableFuture)
        }
    }

    fun loadPmn(pmnAd: PMNAd, fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("VungleCachedBannerAd - loadPmn() called. PMN = $pmnAd")
        markup = pmnAd.markup
        // Null or empty markup fails the future at once with an INTERNAL failure and schedules no
        // load.
        if (markup.isNullOrEmpty()) {
            Logger.debug("VungleCachedBannerAd - markup is null.")
            fetchResult.set(DisplayableFetchResult(
                FetchFailure(
                    RequestFailure.INTERNAL,
                    "PMN markup is null"
                )
            ))
        } else {
            uiThreadExecutorService.execute {
                loadMarkupBanner(fetchResult)
            }
        }
    }

    override fun show(): AdDisplay {
        Logger.debug("VungleCachedBannerAd - show() called")

        val adDisplay = adDisplay
        uiThreadExecutorService.execute {
            showBanner(adDisplay = adDisplay)
        }

        return adDisplay
    }

    private fun loadBanner(fetchResult: SettableFuture<DisplayableFetchResult>) {
        val bannerAd = BannerAd(
            context,
            instanceId,
            if (screenUtils.isTablet)
                BannerAdSize.BANNER_LEADERBOARD
            else
                BannerAdSize.BANNER
        )
        bannerAd.adListener = CachedBannerAdListener(this, fetchResult)
        bannerAd.load()
        // value is set as soon as load() returns, not when the listener reports success.
        value = bannerAd
    }

    private fun loadMarkupBanner(fetchResult: SettableFuture<DisplayableFetchResult>) {
        val bannerAd = BannerAd(
            context,
            instanceId,
            if (screenUtils.isTablet)
                BannerAdSize.BANNER_LEADERBOARD
            else
                BannerAdSize.BANNER
        )
        bannerAd.adListener = CachedBannerAdListener(this, fetchResult)
        bannerAd.load(markup)
        value = bannerAd
    }

    private fun showBanner(adDisplay: AdDisplay) {
        value?.also { ad ->
            adDisplay.displayEventStream.sendEvent(
                DisplayResult(
                    BannerAdWrapper(ad)
                )
            )
        } ?: run {
            // Sent when the display step runs before any load step has stored an ad.
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
        }
    }
}
