/*
 * Wraps a HyprMX placement as a cached interstitial whose load and show both run on the UI-thread
 * executor and coordinate through AdapterRegistry2. load looks up the placement by name and starts
 * its load. That completes fetchFuture with the ad on success, or with a NO_FILL failure
 * otherwise, but only while the adapters map still holds an entry for that name. show moves the
 * entry from the adapters map into the cache map before displaying.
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

class HyprMXCachedInterstitialAd(
        private val hyprMXWrapper: HyprMxInitializer,
        private val fetchFuture: SettableFuture<DisplayableFetchResult>,
        private val placementName: String,
        private val uiThreadExecutor: ExecutorService,
        override val adDisplay: AdDisplay,
) : BaseCachedAd2<Placement>() {

    override val adsCache: Registry<HyprMXCachedInterstitialAd> = AdapterRegistry2
    /**
     * Assigned only inside load's UI task, so show and isAvailable throw if that task has not yet
     * run.
     */
    lateinit var hyprmxPlacement: Placement

    override fun show(): AdDisplay {
        uiThreadExecutor.execute(Runnable {
            if (hyprmxPlacement.isAdAvailable) {
                // Once removed, later load callbacks for this name no longer complete the future.
                adsCache.getAdapters().remove(placementName)
                adsCache.getCache().put(placementName, this)
                hyprmxPlacement.showAd(HyprMxAdListener)
            } else {
                Logger.error("HyprMXCachedInterstitialAd - HyprMX ad is not ready.")
                // Failure is reported on the display stream; the returned adDisplay does not show
                // it.
                adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
            }
        })

        // Notice: returned value is referabully equal to [adDisplay] param which was initialized in ctor
        return adDisplay
    }

    override fun isAvailable(): Boolean {
        return hyprmxPlacement.isAdAvailable
    }

    fun load() {
        uiThreadExecutor.execute {
            val hyprMXPlacement = hyprMXWrapper.hyprMX.getPlacement(placementName)
            hyprMXPlacement.loadAd { success: Boolean ->
                if (success) {
                    // On success the entry is only read, not removed, and the result wraps the
                    // map's instance, which is the apply receiver.
                    adsCache.getAdapters()[hyprMXPlacement.name]
                            ?.apply {
                                // check if it's still in the map
                                if (adsCache.getAdapters()[hyprMXPlacement.name] != null) {
                                    fetchFuture.set(DisplayableFetchResult(this))
                                }
                            }

                } else {
                    val error = HyprMXErrors.NO_FILL
                    adsCache.getAdapters()[hyprMXPlacement.name]
                            ?.apply {
                                // check if it's still in the map
                                if (adsCache.getAdapters().remove(hyprMXPlacement.name) != null) {
                                    fetchFuture.set(DisplayableFetchResult(FetchFailure(error.toRequestFailure(), error.toString())))
                                }
                            }

                }
            }
            // Assigned right after loadAd is started, within the same UI task.
            hyprmxPlacement = hyprMXPlacement
        }
    }
}
