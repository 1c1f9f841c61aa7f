/*
 * Routes ironSource demand-only rewarded callbacks, keyed by instance id, to the ad they belong
 * to. Load results complete the future stored in pendingFetches and remove its entry. Display
 * callbacks look up activeAds, and a close or show failure removes the entry, so later callbacks
 * for that id are ignored. Entries must be in the maps before the matching callback arrives, or
 * that callback has no effect.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.ads.RequestFailure
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.logger.IronSourceError

internal class IronSourceCachedRewardedAdListener : ISDemandOnlyRewardedVideoListener {
    /**
     * Each waiting fetch future is paired with the ad it resolves to on success.
     */
    val pendingFetches = LinkedHashMap<String, Pair<SettableFuture<DisplayableFetchResult>, IronSourceCachedRewardedAd>>()
    val activeAds = LinkedHashMap<String, IronSourceCachedRewardedAd>()

    override fun onRewardedVideoAdLoadSuccess(instanceId: String) {
        // The entry is removed before the future is set, so a repeated load callback for the same
        // id does nothing.
        pendingFetches.remove(instanceId)?.also {
            (future, ad) ->
            Logger.debug("IronSourceCachedRewardedAd - onLoad() called")
            future.set(DisplayableFetchResult(ad))
        }
    }

    override fun onRewardedVideoAdLoadFailed(instanceId: String, error: IronSourceError) {
        pendingFetches.remove(instanceId)?.also {
            (future, _) ->
            Logger.debug("IronSourceCachedRewardedAd - onFetchError() called")
            // The failure carries the mapped RequestFailure and ironSource's own error message.
            future.set(
                DisplayableFetchResult(
                    FetchFailure(IronSourceErrorMapper.toRequestFailure(error), error.errorMessage)
                )
            )
        }
    }

    override fun onRewardedVideoAdClicked(instanceId: String) {
        // Click, reward and open only read the entry, so they can fire more than once while the ad
        // stays active.
        activeAds[instanceId]?.let {
            ad ->
            Logger.debug("IronSourceCachedRewardedAd - onClick() called")
            ad.adDisplay.clickEventStream.sendEvent(true)
        }
    }

    override fun onRewardedVideoAdRewarded(instanceId: String) {
        activeAds[instanceId]?.let {
            ad ->
            Logger.debug("IronSourceCachedRewardedAd - onRewarded() called")
            ad.adDisplay.rewardListener.set(true)
        }
    }

    override fun onRewardedVideoAdOpened(instanceId: String) {
        activeAds[instanceId]?.let {
            ad ->
            Logger.debug("IronSourceCachedRewardedAd - onImpression() called")
            ad.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
        }
    }

    override fun onRewardedVideoAdClosed(instanceId: String) {
        activeAds.remove(instanceId)?.also {
            ad ->
            Logger.debug("IronSourceCachedRewardedAd - onClose() called")
            // no reward callback came before the close, so no reward is given
            if (!ad.adDisplay.rewardListener.isDone) {
                ad.adDisplay.rewardListener.set(false)
            }
            // The reward future is always settled before the close is reported.
            ad.adDisplay.closeListener.set(true)
        }
    }

    override fun onRewardedVideoAdShowFailed(instanceId: String, error: IronSourceError) {
        activeAds.remove(instanceId)?.also {
            ad ->
            Logger.debug("IronSourceCachedRewardedAd - onShowError() called")
            val displayEventStream = ad.adDisplay.displayEventStream
            // Codes in the listed groups map to their matching types; any other code, such as 500,
            // becomes REQUEST_ERROR. The RequestFailure is always UNKNOWN.
            val type = when (error.errorCode) {
                509, 1058, 1158 -> DisplayResult.ErrorType.NOT_READY
                607, 608, 609, 1006, 1025, 1055 -> DisplayResult.ErrorType.TIMEOUT
                1057 -> DisplayResult.ErrorType.AD_EXPIRED
                1060, 1061, 1062 -> DisplayResult.ErrorType.APP_NOT_FOREGROUND
                else -> DisplayResult.ErrorType.REQUEST_ERROR
            }
            val errorMessage = error.errorMessage
            displayEventStream.sendEvent(
                DisplayResult(DisplayResult.Error(type, errorMessage, RequestFailure.UNKNOWN))
            )
        }
    }
}
