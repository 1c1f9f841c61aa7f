/*
 * Connects the Pangle rewarded SDK to the mediation adapter lifecycle. load builds a
 * PAGRewardedRequest, adds programmatic markup when present, starts PAGRewardedAd.loadAd with a
 * load listener that holds this adapter, and returns the adapter's futureResult. isAvailable
 * depends only on ad being non-null. show attaches an interaction listener to the loaded ad and
 * then shows it on the UI executor, or sends NOT_READY when no ad is held.
 */
package com.fyber.fairbid

import android.app.Activity
import android.content.Context
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

class PangleRewardedAdapter(
    instanceId: String,
    context: Context,
    activityProvider: ActivityProvider,
    uiExecutorService: ExecutorService,
    executorService: ScheduledExecutorService
) : AbstractAdapter(
    instanceId,
    context,
    activityProvider,
    uiExecutorService,
    Constants.AdType.REWARDED,
    executorService
) {
    /**
     * A single shared instance, so every rewarded adapter uses the same PangleRewardedSdk object.
     */
    val pangleRewarded: PangleRewardedSdk = PangleRewardedSdk.instance

    override fun adapterName(): String = "PangleRewardedAdapter"

    /**
     * @return true if this ad is currently available for display.
     */
    override fun isAvailable(): Boolean = adapterData != null

    /**
     * Fires the ad load for later rendering.
     * Returns the future that finishes once the ad fetch completes.
     */
    override fun load(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("${adapterName()} - load() called.")

        // Markup exists only when the fetch carries a pmnAd. When it is null or empty, the request
        // has no ad string and loads by instance id alone.
        val markup = fetchOptions.pmnAd?.markup

        val rewardedAdRequest = PAGRewardedRequest()

        if (!markup.isNullOrEmpty()) {
            rewardedAdRequest.adString = markup
        }

        // This call returns at once; the outcome reaches this adapter through
        // PangleRewardedLoadListener.
        PAGRewardedAd.loadAd(instanceId, rewardedAdRequest, PangleRewardedLoadListener(this))

        return futureResult
    }

    /**
     * Shows the ad if available, otherwise reports NOT_READY through the ad display.
     */
    override fun show(activity: Activity) {
        Logger.debug("${adapterName()} - show() called")

        // ad is read once into a local, so the same object gets the listener and is shown even if
        // the field changes later.
        val ad = adapterData as PAGRewardedAd?

        if (ad != null) {
            // The listener is attached before showing is scheduled, so callbacks raised during the
            // show reach this adapter.
            ad.setAdInteractionListener(PangleRewardedAdListener(this))
            // Showing runs on uiExecutorService, not on the caller's thread.
            uiExecutorService.execute {
                showAd(ad, activity)
            }
        } else {
            // Without an ad, the activity is never used and only NOT_READY is emitted.
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }
    }

    companion object {
        private fun showAd(ad: PAGRewardedAd, activity: Activity) {
            ad.show(activity)
        }
    }
}
