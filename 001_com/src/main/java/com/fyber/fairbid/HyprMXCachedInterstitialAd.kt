/*
 * Loads and shows a HyprMX interstitial placement, running every HyprMX call on the UI-thread
 * executor. startLoad looks up the placement by name and starts its load. The load callback goes
 * to onLoadResult, which finds the waiting ad in the shared loadingAds map and completes its fetch
 * future with either the ad or a no-fill failure. show moves the ad from loadingAds to adsByPlacement
 * and passes PlacementShowListener to HyprMX, or reports NOT_READY.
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

internal class HyprMXCachedInterstitialAd(
    private val hyprMXWrapper: HyprMXWrapper,
    private val fetchFuture: SettableFuture<DisplayableFetchResult>,
    private val placementName: String,
    private val uiThreadExecutorService: ExecutorService
) : CachedInterstitialBase() {

    private val adsCache: AdsCache = AdsCache

    val adDisplay: AdDisplay = AdDisplay.newBuilder().build()

    /**
     * This is set only in loadPlacement, so startLoad must have run on the UI thread before
     * isAvailable or show reads it; an earlier read throws UninitializedPropertyAccessException.
     */
    private lateinit var hyprmxPlacement: Placement

    override fun show(): AdDisplay {
        uiThreadExecutorService.execute {
            showAdInternal(this)
        }
        // This returns at once while the show runs later on the UI thread, so callers see the
        // outcome only through events on this AdDisplay.
        return adDisplay
    }

    override fun isAvailable(): Boolean {
        // Just a wrapper around placement.isAdAvailable()
        return hyprmxPlacement.isAdAvailable
    }

    fun startLoad() {
        uiThreadExecutorService.execute {
            loadPlacement(this)
        }
    }

    companion object {
        @JvmStatic
        fun onLoadResult(
            placement: Placement,
            success: Boolean
        ) {
            with(PlacementShowListener) {
                if (success) {
                    // On success the entry stays in loadingAds, so the ad is still reachable until
                    // showAdInternal removes it.
                    AdsCache.loadingAds[placement.name]?.let { ad ->
                        if (ad.adsCache.loadingAds[placement.name] != null) {
                            ad.fetchFuture.set(
                                DisplayableFetchResult(ad)
                            )
                        }
                    }
                } else {
                    val errorMessage = HyprMXErrors.NO_FILL
                    AdsCache.loadingAds[placement.name]?.let { ad ->
                        if (ad.adsCache.loadingAds.remove(placement.name) != null) {
                            ad.fetchFuture.set(
                                DisplayableFetchResult(
                                    FetchFailure(
                                        HyprMXErrorMapper.toRequestFailure(errorMessage),
                                        errorMessage.toString()
                                    )
                                )
                            )
                        }
                    }
                }
            }
        }

        /**
         * This function should only be called on the UI thread.
         */
        private fun loadPlacement(ad: HyprMXCachedInterstitialAd) {
            val placement: Placement = ad.hyprMXWrapper.hyprMX.getPlacement(ad.placementName)
            placement.loadAd { success ->
                onLoadResult(placement, success)
            }
            ad.hyprmxPlacement = placement
        }

        /**
         * This function should only be called on the UI thread.
         */
        private fun showAdInternal(ad: HyprMXCachedInterstitialAd) {
            if (ad.hyprmxPlacement.isAdAvailable) {
                // Once the ad is shown it leaves loadingAds, so later load results for the same
                // placement name no longer reach this instance.
                ad.adsCache.loadingAds.remove(ad.placementName)

                ad.adsCache.adsByPlacement[ad.placementName] = ad
                ad.hyprmxPlacement.showAd(PlacementShowListener)
            } else {
                Logger.error("HyprMXCachedInterstitialAd - HyprMX ad is not ready.")
                ad.adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
            }
        }
    }
}
