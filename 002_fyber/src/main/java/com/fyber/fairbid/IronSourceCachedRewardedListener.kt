/*
 * Routes iron source demand-only rewarded callbacks, which identify ads only by instance id, to
 * the matching pending load or showing ad. pendingLoads pairs each awaited load's future with its
 * ad until a load success or failure removes the entry and completes the future. activeAds holds
 * ads being displayed for click, reward and open events, until a close or show failure removes
 * them. Entries must be in the maps before the SDK calls back, because callbacks for unknown ids
 * are dropped.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.logger.IronSourceError

/** Callback receiver for iron source */
internal class IronSourceCachedRewardedListener : ISDemandOnlyRewardedVideoListener {

    /**
     * Keyed by instance id, so each id has at most one load in flight. The entry is removed when
     * its result arrives.
     */
    val pendingLoads =
        LinkedHashMap<String, Pair<SettableFuture<DisplayableFetchResult>, IronSourceCachedRewardedAd>>()

    /**
     * Ads currently on screen, keyed by instance id. Clicks, rewards and opens only read entries,
     * while close and show failure remove them.
     */
    val activeAds = LinkedHashMap<String, IronSourceCachedRewardedAd>()

    override fun onRewardedVideoAdLoadSuccess(instanceId: String) {
        // Removing the entry before completing the future means a repeated callback for the same
        // id finds nothing and cannot set the future twice.
        val loadResult = pendingLoads.remove(instanceId)
        loadResult?.let { (future, result) ->
            Logger.debug("IronSourceCachedRewardedAd - onLoad() called")
            future.set(DisplayableFetchResult(result))
        }
    }

    @Suppress("MagicNumber")
    override fun onRewardedVideoAdLoadFailed(
        instanceId: String,
        ironSourceError: IronSourceError
    ) {
        val loadResult = pendingLoads.remove(instanceId)
        loadResult?.let { (future, _) ->
            val message = ironSourceError.errorMessage
            Logger.debug("IronSourceCachedRewardedAd - onFetchError() called")
            // Maps the SDK error code to a RequestFailure. For example, 508 becomes
            // BAD_CREDENTIALS, 509 becomes NO_FILL, and any code not listed becomes UNKNOWN.
            val requestFailure = when (ironSourceError.errorCode) {
                501,
                502,
                505,
                524,
                526,
                527 -> RequestFailure.CONFIGURATION_ERROR
                508 -> RequestFailure.BAD_CREDENTIALS
                509 -> RequestFailure.NO_FILL
                510 -> RequestFailure.UNKNOWN
                520 -> RequestFailure.NETWORK_ERROR
                else -> RequestFailure.UNKNOWN
            }

            // A failed load still completes the future normally, with a FetchFailure that carries
            // the SDK's error message.
            future.set(
                DisplayableFetchResult(
                    FetchFailure(
                        requestFailure,
                        ironSourceError.errorMessage
                    )
                )
            )
        }
    }

    override fun onRewardedVideoAdClicked(instanceId: String) {
        val result = activeAds[instanceId]
        result?.let {
            Logger.debug("IronSourceCachedRewardedAd - onClick() called")
            it.adDisplay.clickEventStream.sendEvent(true)
        }
    }

    override fun onRewardedVideoAdRewarded(instanceId: String) {
        val result = activeAds[instanceId]
        result?.let {
            Logger.debug("IronSourceCachedRewardedAd - onRewarded() called")
            it.adDisplay.rewardListener.set(true)
        }
    }

    override fun onRewardedVideoAdOpened(instanceId: String) {
        val result = activeAds[instanceId]
        result?.let {
            Logger.debug("IronSourceCachedRewardedAd - onImpression() called")
            // The ad opening counts as a successful display.
            it.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
        }
    }

    override fun onRewardedVideoAdClosed(instanceId: String) {
        val result = activeAds.remove(instanceId)
        result?.let {
            Logger.debug("IronSourceCachedRewardedAd - onClose() called")
            // If no reward callback arrived before the close, the reward resolves to false so
            // waiters are not left pending. The isDone check keeps an earlier true value.
            if (!it.adDisplay.rewardListener.isDone) {
                it.adDisplay.rewardListener.set(false)
            }

            // The close is signalled after the reward is settled.
            it.adDisplay.closeListener.set(true)
        }
    }

    @Suppress("MagicNumber")
    override fun onRewardedVideoAdShowFailed(instanceId: String, ironSourceError: IronSourceError) {
        // Removing the ad makes any later callbacks for this id no-ops.
        val result = activeAds.remove(instanceId)
        result?.let {
            Logger.debug("IronSourceCachedRewardedAd - onShowError() called")
            it.adDisplay.displayEventStream.sendEvent(
                DisplayResult(
                    DisplayResult.Error(
                        when (ironSourceError.errorCode) {
                            509,
                            1058,
                            1158 -> DisplayResult.ErrorType.NOT_READY
                            607,
                            608,
                            609,
                            1006,
                            1025,
                            1055 -> DisplayResult.ErrorType.TIMEOUT
                            1057 -> DisplayResult.ErrorType.AD_EXPIRED
                            1060,
                            1061,
                            1062 -> DisplayResult.ErrorType.APP_NOT_FOREGROUND
                            else -> DisplayResult.ErrorType.REQUEST_ERROR
                        },
                        ironSourceError.errorMessage,
                        RequestFailure.UNKNOWN
                    )
                )
            )
        }
    }
}
