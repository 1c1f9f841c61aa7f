/*
 * Loads and shows a Chartboost rewarded ad for a single location. For a programmatic (PMN)
 * request, load completes loadFuture at once with a NO_FILL failure. Otherwise it creates a
 * Rewarded wired to a ChartboostRewardedCallbackAdapter bound to this instance and starts caching.
 * show and isAvailable both depend on that Rewarded having been created and cached.
 */
package com.fyber.fairbid

import com.chartboost.sdk.ads.Rewarded
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.protocol.TpnAdLoader

class ChartboostRewardedAd(private val location: String) : TpnAdLoader, CachedAd {

    /**
     * A single AdDisplay per instance, returned from every call to show.
     */
    val display = AdDisplay.newBuilder().build()

    var rewardedAd: Rewarded? = null

    /**
     * Every call to load returns this same future.
     */
    val loadFuture = SettableFuture.create<DisplayableFetchResult>()

    override fun load(requestParams: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("ChartboostRewardedCachedAd - load() called")
        if (requestParams.isPmnLoad) {
            loadFuture.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.NO_FILL,
                        "Chartboost does not have programmatic rewarded ads."
                    )
                )
            )
        } else {
            rewardedAd = Rewarded(location, ChartboostRewardedCallbackAdapter(this))
            rewardedAd!!.cache()
        }
        return loadFuture
    }

    override fun show(): AdDisplay {
        Logger.debug("ChartboostRewardedCachedAd - show() called")
        // The property is copied into a local so that the null check and the show call use the
        // same reference.
        val localRewardedAd = rewardedAd
        // If the ad was never created or is not cached yet, NOT_READY is sent on the display
        // stream instead of throwing, and the display is still returned.
        if (isAvailable() && localRewardedAd != null) {
            localRewardedAd.show()
        } else {
            Logger.error("ChartboostInterstitialCachedAd - Rewarded was not loaded")
            display.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }
        return display
    }

    override fun isAvailable(): Boolean {
        // True only once load has created the Rewarded and Chartboost reports it as cached.
        return rewardedAd != null && rewardedAd!!.isCached
    }
}
