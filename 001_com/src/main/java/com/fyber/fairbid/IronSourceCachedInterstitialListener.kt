/*
 * Routes ironSource demand-only interstitial callbacks, which carry only an instance id, to the
 * matching cached ad. pendingLoads pairs each id with its fetch future and ad until the load ends,
 * and cachedAds holds ads for display events. Load outcomes complete the future, while open,
 * click, close and show-failure events are forwarded to the ad's AdDisplay streams. Callbacks for
 * ids absent from the relevant map are ignored.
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
import java.util.LinkedHashMap

internal class IronSourceCachedInterstitialListener : ISDemandOnlyInterstitialListener {
    /**
     * Entries are removed on ready or on failure, so only the first load outcome for an id
     * completes its future.
     */
    val pendingLoads = LinkedHashMap<String, Pair<SettableFuture<DisplayableFetchResult>, IronSourceCachedInterstitialAd>>()
    /**
     * Entries stay through opens and clicks and are removed only on close or show failure, after
     * which further events for that id are dropped.
     */
    val cachedAds = LinkedHashMap<String, IronSourceCachedInterstitialAd>()

    override fun onInterstitialAdReady(instanceId: String) {
        pendingLoads.remove(instanceId)?.let { (future, cachedAd) ->
            Logger.debug("IronSourceCachedInterstitialAd - onLoad() called")
            future.set(DisplayableFetchResult(cachedAd))
        }
    }

    override fun onInterstitialAdLoadFailed(instanceId: String, error: IronSourceError) {
        pendingLoads.remove(instanceId)?.let { (future, _) ->
            Logger.debug("IronSourceCachedInterstitialAd - onFetchError() called")
            // The failure reason comes from IronSourceErrorMapper and the text from the error's
            // own message.
            future.set(
                DisplayableFetchResult(
                    FetchFailure(
                        IronSourceErrorMapper.toRequestFailure(error),
                        error.errorMessage
                    )
                )
            )
        }
    }

    override fun onInterstitialAdOpened(instanceId: String) {
        // Looked up without removal so a later click, close or show failure still finds the ad.
        cachedAds[instanceId]?.let { cachedAd ->
            Logger.debug("IronSourceCachedInterstitialAd - onImpression() called")
            cachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
        }
    }

    override fun onInterstitialAdClosed(instanceId: String) {
        cachedAds.remove(instanceId)?.let { cachedAd ->
            Logger.debug("IronSourceCachedInterstitialAd - onClose() called")
            cachedAd.adDisplay.closeListener.set(true)
        }
    }

    override fun onInterstitialAdShowFailed(instanceId: String, error: IronSourceError) {
        cachedAds.remove(instanceId)?.let { cachedAd ->
            Logger.debug("IronSourceCachedInterstitialAd - onShowError() called")
            // Error codes are grouped into display error types by the sets listed below; for
            // example 1057 gives AD_EXPIRED and an unlisted code gives REQUEST_ERROR, while the
            // RequestFailure part is always UNKNOWN.
            cachedAd.adDisplay.displayEventStream.sendEvent(
                DisplayResult(
                    DisplayResult.Error(
                        when (error.errorCode) {
                            509,
                            1058,
                            1158 -> {
                                DisplayResult.ErrorType.NOT_READY
                            }
                            607,
                            608,
                            609,
                            1006,
                            1025,
                            1055 -> {
                                DisplayResult.ErrorType.TIMEOUT
                            }
                            1057 -> {
                                DisplayResult.ErrorType.AD_EXPIRED
                            }
                            1060,
                            1061,
                            1062 -> {
                                DisplayResult.ErrorType.APP_NOT_FOREGROUND
                            }
                            else -> {
                                DisplayResult.ErrorType.REQUEST_ERROR
                            }
                        },
                        error.errorMessage,
                        RequestFailure.UNKNOWN
                    )
                )
            )
        }
    }

    override fun onInterstitialAdClicked(instanceId: String) {
        // Clicks do not remove the entry, so repeated clicks each send an event.
        cachedAds[instanceId]?.let { cachedAd ->
            Logger.debug("IronSourceCachedInterstitialAd - onClick() called")
            cachedAd.adDisplay.clickEventStream.sendEvent(true)
        }
    }
}
