/*
 * Loads a BannerAd either for a regular fetch or from PMN markup, and exposes it through an
 * AdDisplay. Both load paths build the ad on the UI executor, using a leaderboard size on tablets
 * and a standard banner elsewhere. They attach a VungleBannerFetchListener that completes the
 * caller's future and store the ad in value. show also runs on the UI executor, so its result
 * arrives later on the returned AdDisplay.
 */
package com.fyber.fairbid

import android.content.Context

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.sdk.ads.PMNAd
import com.vungle.ads.BannerAd
import com.vungle.ads.BannerAdSize

import java.util.concurrent.ExecutorService

internal class VungleCachedBannerAd(
    private val context: Context,
    val instanceId: String,
    private val uiThreadExecutorService: ExecutorService,
    private val screenUtils: ScreenUtils,
    private val vungleAdApiWrapper: VungleAdApiWrapper
) : VungleCachedAd() {

    val adDisplay = AdDisplay.newBuilder()
        .supportsBillableImpressionCallback(true)
        .build()
    /**
     * Kept from the latest loadPmn call and read only when the UI task runs, so a second loadPmn
     * before that task starts changes the markup it loads.
     */
    private var markup: String? = null

    fun load(fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("VungleCachedBannerAd - load() called")
        // load() returns at once; fetchResult is completed later by the listener, not by this
        // method.
        uiThreadExecutorService.execute {
            with(context) {
                val bannerAdSize = if (screenUtils.isTablet) {
                    BannerAdSize.BANNER_LEADERBOARD
                } else {
                    BannerAdSize.BANNER
                }

                // value is assigned after loading starts, so show sees the ad only once this
                // task has run, and each new load replaces the reference.
                BannerAd(this, instanceId, bannerAdSize).apply {
                    adListener = VungleBannerFetchListener(
                        this@VungleCachedBannerAd, fetchResult
                    )
                    load()
                }.also {
                    value = it
                }
            }
        }
    }

    fun loadPmn(pmnAd: PMNAd, fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug(("VungleCachedBannerAd - loadPmn() called. PMN = $pmnAd"))
        markup = pmnAd.markup
        // Null or empty markup fails the future at once with an INTERNAL failure, without touching
        // the UI executor or value.
        if (markup.isNullOrEmpty()) {
            Logger.debug("VungleCachedBannerAd - markup is null.")
            fetchResult.set(
                DisplayableFetchResult(FetchFailure(RequestFailure.INTERNAL, "PMN markup is null"))
            )
        } else {
            uiThreadExecutorService.execute {
                with(context) {
                    val bannerAdSize = if (screenUtils.isTablet) {
                        BannerAdSize.BANNER_LEADERBOARD
                    } else {
                        BannerAdSize.BANNER
                    }

                    BannerAd(this, instanceId, bannerAdSize).apply {
                        adListener = VungleBannerFetchListener(
                            this@VungleCachedBannerAd, fetchResult
                        )
                        load(this@VungleCachedBannerAd.markup)
                    }.also {
                        value = it
                    }
                }
            }
        }
    }

    override fun show(): AdDisplay {
        Logger.debug("VungleCachedBannerAd - show() called")
        uiThreadExecutorService.execute {
            // The nullable cast means a show before any load emits NOT_READY instead of throwing.
            val loadedAd = value as BannerAd?
            if (loadedAd != null) {
                adDisplay.displayEventStream.sendEvent(DisplayResult(VungleBannerWrapper(loadedAd)))
            } else {
                adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
            }
        }

        return adDisplay
    }

    /**
     * Always true, even before a load; show is where a missing banner is reported as NOT_READY.
     */
    override fun isAvailable(): Boolean = true
}
