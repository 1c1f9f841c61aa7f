/*
 * Wraps a Chartboost interstitial for one location behind the CachedInterstitial contract. fetch
 * creates the ad and asks the SDK to cache it, then returns one shared future that onLoad or
 * onLoadError completes later. After a successful load, show plays the ad, and the remaining
 * callbacks turn impressions, show errors, clicks and closes into events on adDisplay.
 */
package com.fyber.fairbid

import com.chartboost.sdk.ads.Interstitial
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

class ChartboostInterstitialCachedAd(
    val adDisplay: AdDisplay,
    private val location: String
) : CachedInterstitial {
    /**
     * Created once per instance and returned by every fetch call; onLoad and onLoadError complete
     * it.
     */
    val fetchFuture: SettableFuture<DisplayableFetchResult> = SettableFuture.create()

    var interstitialAd: Interstitial? = null

    override fun fetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("ChartboostInterstitialCachedAd - load() called")

        // Programmatic loads end at once with a NO_FILL failure, and no SDK ad is created.
        if (fetchOptions.isPmnLoad()) {
            val fetchFailure =
                FetchFailure(RequestFailure.NO_FILL, "Chartboost does not have programmatic interstitials.")
            fetchFuture.set(DisplayableFetchResult(fetchFailure))
            return fetchFuture
        }

        val ad =
            Interstitial(location, ChartboostCachedAdCallback(this))
        interstitialAd = ad

        // The future is returned still pending; it resolves only when onLoad or onLoadError runs.
        ad.cache()
        return fetchFuture
    }

    override fun show(): AdDisplay {
        Logger.debug("ChartboostInterstitialCachedAd - show() called")
        // The local copy lets the null check below smart-cast the mutable property.
        val interstitialAd = interstitialAd

        // The ad must exist and also be cached; otherwise NOT_READY is sent, and adDisplay is
        // still returned so the caller sees the failure on its stream.
        if (!isAvailable() || interstitialAd == null) {
            Logger.error("ChartboostInterstitialCachedAd - Interstitial was not loaded")
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        } else {
            interstitialAd.show()
        }

        return adDisplay
    }

    /**
     * True only when an ad exists and the SDK reports it cached; a null ad gives false.
     */
    override fun isAvailable() = interstitialAd?.isCached == true

    override fun onLoad(ad: Any) {
        // The cast throws if anything but an Interstitial is passed, and the stored ad is replaced
        // by this instance before the future is completed.
        val interstitialAd = ad as Interstitial
        Logger.debug("ChartboostInterstitialCachedAd - onLoad() called")

        this.interstitialAd = interstitialAd
        fetchFuture.set(DisplayableFetchResult(this))
    }

    override fun onLoadError(loadError: MarkerInterface) {
        // Load errors must arrive wrapped in FetchFailureHolder; the cast fails for any other
        // MarkerInterface.
        val fetchFailureHolder = loadError as FetchFailureHolder
        Logger.debug("ChartboostInterstitialCachedAd - onLoadError() called")
        fetchFuture.set(DisplayableFetchResult(fetchFailureHolder.fetchFailure))
    }

    override fun onShowError(displayFailure: MarkerInterface) {
        val displayErrorHolder = displayFailure as DisplayErrorHolder
        Logger.debug("ChartboostInterstitialCachedAd - onShowError() called")
        adDisplay.displayEventStream.sendEvent(DisplayResult(displayErrorHolder.displayError))
    }

    override fun onImpression() {
        Logger.debug("ChartboostInterstitialCachedAd - onImpression() called")
        adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onClose() {
        Logger.debug("ChartboostInterstitialCachedAd - onClose() called")
        adDisplay.closeListener.set(true)
    }

    override fun onClick() {
        Logger.debug("ChartboostInterstitialCachedAd - onClick() called")
        adDisplay.clickEventStream.sendEvent(true)
    }
}
