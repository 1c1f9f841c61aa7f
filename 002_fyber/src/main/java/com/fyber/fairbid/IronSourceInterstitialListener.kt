/*
 * Receives IronSource demand-only interstitial callbacks keyed by spot id and routes them to fetch
 * futures and display streams. An entry in pendingLoads pairs a spot's fetch future with its
 * cached ad, and the ready or failed callback removes it and completes that future. While an ad is
 * in shownAds, open and click events leave it in place, and close or show failure remove it.
 * Callbacks for spot ids absent from the relevant map do nothing.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.logger.IronSourceError

class IronSourceInterstitialListener : ISDemandOnlyInterstitialListener {
    @JvmField
    val pendingLoads: MutableMap<String, Pair<SettableFuture<DisplayableFetchResult>, IronSourceCachedInterstitialAd>> =
        LinkedHashMap()
    /**
     * Map semantics allow one ad per spot id; a later put for the same spot replaces the earlier
     * one.
     */
    @JvmField
    val shownAds: MutableMap<String, IronSourceCachedInterstitialAd> = LinkedHashMap<String, IronSourceCachedInterstitialAd>()

    override fun onInterstitialAdReady(spotId: String) {
        // Removing the entry before completing the future turns a second ready or failure callback
        // for this spot into a no-op.
        pendingLoads.remove(spotId)?.let { (future, ad) ->
            Logger.debug("IronSourceCachedInterstitialAd - onLoad() called")
            future.set(DisplayableFetchResult(ad))
        }
    }

    override fun onInterstitialAdLoadFailed(spotId: String, ironSourceError: IronSourceError) {
        pendingLoads.remove(spotId)?.let { (future, _) ->
            Logger.debug("IronSourceCachedInterstitialAd - onFetchError() called")
            // Map IronSource load error codes to request failures
            val failure = when (ironSourceError.errorCode) {
                // Example: code 509 yields NO_FILL, while an unlisted code such as 600 falls
                // through to UNKNOWN, the same as 510.
                501, 502, 505, 524, 526, 527 -> RequestFailure.CONFIGURATION_ERROR
                508 -> RequestFailure.BAD_CREDENTIALS
                509 -> RequestFailure.NO_FILL
                510 -> RequestFailure.UNKNOWN
                520 -> RequestFailure.NETWORK_ERROR
                else -> RequestFailure.UNKNOWN
            }
            future.set(DisplayableFetchResult(FetchFailure(failure, ironSourceError.errorMessage)))
        }
    }

    override fun onInterstitialAdOpened(spotId: String) {
        shownAds[spotId]?.let { ad ->
            Logger.debug("IronSourceCachedInterstitialAd - onImpression() called")
            ad.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
        }
    }

    override fun onInterstitialAdClosed(spotId: String) {
        // After removal, later open or click events for this spot are dropped unless it is added
        // again.
        shownAds.remove(spotId)?.let { ad ->
            Logger.debug("IronSourceCachedInterstitialAd - onClose() called")
            ad.adDisplay.closeListener.set(true)
        }
    }

    override fun onInterstitialAdShowFailed(spotId: String, ironSourceError: IronSourceError) {
        shownAds.remove(spotId)?.let { ad ->
            Logger.debug("IronSourceCachedInterstitialAd - onShowError() called")
            val displayEventStream = ad.adDisplay.displayEventStream
            // Map IronSource show error codes to display error types
            val type = when (ironSourceError.errorCode) {
                // Codes are read differently from load errors: 509 is NO_FILL on load but
                // NOT_READY here, and unlisted codes become REQUEST_ERROR.
                509, 1058, 1158 -> DisplayResult.ErrorType.NOT_READY
                607, 608, 609, 1006, 1025, 1055 -> DisplayResult.ErrorType.TIMEOUT
                1057 -> DisplayResult.ErrorType.AD_EXPIRED
                1060, 1061, 1062 -> DisplayResult.ErrorType.APP_NOT_FOREGROUND
                else -> DisplayResult.ErrorType.REQUEST_ERROR
            }
            val errorMessage: String = ironSourceError.errorMessage
            // The request failure is UNKNOWN for every show error; only the error type follows the
            // code.
            displayEventStream.sendEvent(
                DisplayResult(DisplayResult.Error(type, errorMessage, RequestFailure.UNKNOWN))
            )
        }
    }

    override fun onInterstitialAdClicked(spotId: String) {
        shownAds[spotId]?.let { ad ->
            Logger.debug("IronSourceCachedInterstitialAd - onClick() called")
            ad.adDisplay.clickEventStream.sendEvent(true)
        }
    }
}
