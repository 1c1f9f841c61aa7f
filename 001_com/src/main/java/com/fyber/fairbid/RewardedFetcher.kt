/*
 * Loads and shows a HyprMX rewarded placement, running every HyprMX call on the UI-thread executor.
 * load looks up the placement by name and starts its load; the result completes the fetch future of
 * the ad waiting in PlacementRegistry.loadingAds with the ad or a no-fill failure. show moves the ad
 * from loadingAds to adsByPlacement and passes HyprMxRewardedListener to HyprMX, which reports the
 * display and the reward into adDisplay and rewarded; without an available ad it reports NOT_READY.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.placement.Placement
import java.util.concurrent.ExecutorService

internal class RewardedFetcher(
    private val hyprMXWrapper: HyprMXWrapper,
    private val fetchFuture: SettableFuture<DisplayableFetchResult>,
    private val placementName: String,
    private val uiThreadExecutorService: ExecutorService
) : CachedInterstitialBase() {

    val adDisplay: AdDisplay = AdDisplay.newBuilder().build()

    /**
     * Set by HyprMxRewardedListener when HyprMX grants the reward during the show.
     */
    var rewarded = false

    /**
     * Set on the UI thread by load, before the load result can arrive.
     */
    private lateinit var hyprmxPlacement: Placement

    fun load() {
        uiThreadExecutorService.execute {
            val placement = hyprMXWrapper.hyprMX.getPlacement(placementName)
            placement.loadAd { success -> onLoadResult(placement, success) }
            hyprmxPlacement = placement
        }
    }

    override fun isAvailable(): Boolean = hyprmxPlacement.isAdAvailable

    override fun show(): AdDisplay {
        uiThreadExecutorService.execute {
            if (hyprmxPlacement.isAdAvailable) {
                PlacementRegistry.loadingAds.remove(placementName)
                PlacementRegistry.adsByPlacement[placementName] = this
                hyprmxPlacement.showAd(HyprMxRewardedListener)
            } else {
                Logger.error("RewardedFetcher - HyprMX ad is not ready.")
                adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
            }
        }
        return adDisplay
    }

    private companion object {
        fun onLoadResult(placement: Placement, success: Boolean) {
            if (success) {
                PlacementRegistry.loadingAds[placement.name]?.let { ad ->
                    ad.fetchFuture.set(DisplayableFetchResult(ad))
                }
            } else {
                PlacementRegistry.loadingAds.remove(placement.name)?.let { ad ->
                    val error = HyprMXErrors.NO_FILL
                    ad.fetchFuture.set(
                        DisplayableFetchResult(FetchFailure(HyprMXErrorMapper.toRequestFailure(error), error.toString()))
                    )
                }
            }
        }
    }
}
