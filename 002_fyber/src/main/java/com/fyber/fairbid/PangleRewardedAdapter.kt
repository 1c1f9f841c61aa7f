/*
 * Loads and shows Pangle rewarded ads through the base fetcher's shared state. fetch starts an
 * asynchronous load whose listener calls onAdLoaded, which stores the ad and completes
 * fetchResult. showInActivity then shows that ad on the UI executor, and onReward marks the reward
 * on adDisplay.
 */
package com.fyber.fairbid

import android.app.Activity
import android.content.Context
import com.bytedance.sdk.openadsdk.api.PangleAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.sdk.ads.PMNAd
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

class PangleRewardedAdapter internal constructor(
    instanceId: String,
    context: Context,
    activityProvider: ActivityProvider,
    uiExecutorService: ExecutorService,
    executorService: ScheduledExecutorService,
    private val pangleRewarded: PangleRewardedProvider
) : BaseAdFetcher(
    instanceId,
    context,
    activityProvider,
    uiExecutorService,
    Constants.AdType.REWARDED,
    executorService
), InternalCachedAd {
    private val logTag = "PangleRewardedAdapter"

    override fun getLogTag(): String = logTag

    /**
     * Becomes true once onAdLoaded stores a PAGRewardedAd in ad.
     */
    override val isAvailable: Boolean
        get() = ad != null

    override fun fetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("$logTag - load() called.")

        val pmnAd: PMNAd? = fetchOptions.pmnAd
        val request = PAGRewardedRequest()
        // Markup is attached only when a PMN ad is present and its markup is non-empty; otherwise
        // the request loads by instance id alone.
        if (pmnAd != null && pmnAd.markup.isNotEmpty()) {
            request.setAdString(pmnAd.markup)
        }

        val adLoadListener = PangleRewardedAdLoadListener(this)
        PAGRewardedAd.loadAd(instanceId, request, adLoadListener)

        // Returned before the load finishes; onAdLoaded completes it later.
        return fetchResult
    }

    override fun showInActivity(activity: Activity) {
        Logger.debug("$logTag - show() called")
        val ad = ad as PAGRewardedAd?

        if (ad != null) {
            // The show listener is attached before show is queued, so callbacks raised during the
            // show reach this adapter.
            ad.setAdInteractionListener(PangleRewardedAdShowListener(this))
            uiExecutor.execute {
                showRewardedAd(ad, activity)
            }
        } else {
            // With no loaded ad, NOT_READY is sent instead of showing.
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }
    }

    companion object {

        /**
         * Shows a rewarded ad that was previously loaded from Pangle
         */
        private fun showRewardedAd(
            ad: PAGRewardedAd,
            activity: Activity
        ) {
            ad.show(activity)
        }
    }

    override fun onReward() {
        adDisplay.rewardListener.set(true)
    }

    override fun onAdLoaded(ad: Any) {
        ad as PangleAd
        // A loaded object that is not a PAGRewardedAd leaves ad null. fetchResult is still
        // completed with this adapter, which then reports itself unavailable.
        this.ad = ad.takeIf { it is PAGRewardedAd }
        fetchResult.set(DisplayableFetchResult(this))
    }
}
