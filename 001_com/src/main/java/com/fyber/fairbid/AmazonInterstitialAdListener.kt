/*
 * Adapts the Amazon interstitial callbacks to the FairBid adapter by reading and writing state on
 * the `AmazonApsInterstitialLoader` passed in. A load callback completes the adapter's
 * `fetchFuture` with either a cached ad or a failure. Click and impression callbacks push events
 * into the adapter's `adDisplay` streams, and close is handed back to the adapter.
 */
package com.fyber.fairbid

import android.view.View
import com.amazon.device.ads.DTBAdInterstitialListener
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

abstract class AmazonInterstitialAdListener(
    @JvmField
    val adAdapter: AmazonApsInterstitialLoader) : DTBAdInterstitialListener {

    /**
     * Reports success only if the adapter already holds an interstitial. Otherwise the fetch
     * completes as UNKNOWN, even though the network reported a load.
     */
    final override fun onAdLoaded(view: View?) {
        with(adAdapter) {
            Logger.debug("$adapterName - onLoad() triggered")

            // Reads the mutable property once, so the null check and the constructor see the same
            // value.
            val bridgeInterstitial = interstitial
            if (bridgeInterstitial != null) {
                fetchFuture.set(
                    DisplayableFetchResult(
                        CachedInterstitialAd2(
                            adapterName,
                            price,
                            bridgeInterstitial,
                            activityProvider,
                            adDisplay,
                            executorService
                        )
                    )
                )
            } else {
                fetchFuture.set(DisplayableFetchResult(FetchFailure.UNKNOWN))
            }
        }
    }

    final override fun onAdFailed(view: View?) {
        with(adAdapter) {
            Logger.debug("$adapterName - onLoadError() triggered")
            // Clears the stored interstitial so a later load callback cannot wrap a stale ad; the
            // fetch then completes as NO_FILL.
            interstitial = null
            fetchFuture.set(DisplayableFetchResult(FetchFailure.NO_FILL))
        }
    }

    final override fun onAdClicked(view: View?) {
        with(adAdapter) {
            Logger.debug("$adapterName - onClick() triggered")
            adDisplay.clickEventStream.sendEvent(true)
        }
    }

    final override fun onAdLeftApplication(view: View?) { }

    final override fun onAdOpen(view: View?) { }

    final override fun onAdClosed(view: View?) {
        adAdapter.onClose()
    }

    final override fun onImpressionFired(view: View?) {
        with(adAdapter) {
            Logger.debug("$adapterName - onImpression() triggered")
            // Display success is signalled at impression time, not when the ad opens (`onAdOpen`
            // does nothing).
            adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
        }
    }
}
