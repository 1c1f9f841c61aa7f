/*
 * Abstract cached rewarded ad built on HyBid's rewarded ad. Construction creates the SDK ad
 * through the wrapper, using the sub-zone variant only when subZoneId is non-null, and binds the
 * callback to it. fetch starts either a markup load or a mediated load and returns a future that
 * onAdLoaded or onLoadError completes. show plays the ad when ready and otherwise emits NOT_READY.
 * Overrides such as onClick and onReward translate ad events into adDisplay's click, display,
 * reward and close streams.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import net.pubnative.lite.sdk.rewarded.HyBidRewardedAd

internal abstract class VerveRewardedAdBase(
    verveSDKAPIWrapper: VerveSdkApiWrapper,
    context: Context,
    zoneId: String,
    subZoneId: String?,
    private val adDisplay: AdDisplay
) : InternalCachedAd<HyBidRewardedAd, FetchFailureResult, DisplayErrorResult> {
    /**
     * Each fetch call returns this same future object, which onAdLoaded or onLoadError completes.
     */
    private val fetchResult = SettableFuture.create<DisplayableFetchResult>()
    private val rewardedAd = verveSDKAPIWrapper.run {
        // The callback receives this ad and is bound to the created SDK ad before rewardedAd is
        // assigned.
        VerveRewardedAdCallback(
            this@VerveRewardedAdBase,
            VerveResponseSink()
        ).let { callback ->
            if (null != subZoneId) {
                createRewardedAd(context, zoneId, subZoneId, callback)
            } else {
                createRewardedAd(context, zoneId, callback)
            }.apply { callback.bind(this) }
        }
    }

    override fun fetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        rewardedAd.setMediationVendor("f")
        // PMN loads prepare the supplied markup, and a null pmnAd passes null markup. Other loads
        // mark the ad as mediated and request it.
        if (fetchOptions.isPmnLoad) {
            rewardedAd.prepareAd(fetchOptions.pmnAd?.markup)
        } else {
            rewardedAd.setMediation(true)
            rewardedAd.load()
        }
        return fetchResult
    }

    override fun show(): AdDisplay {
        if (rewardedAd.isReady) {
            rewardedAd.show()
        } else {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }
        return adDisplay
    }

    /**
     * Availability reads the SDK's readiness live on each call.
     */
    override fun isAvailable(): Boolean = rewardedAd.isReady

    override fun onClick() {
        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onImpression() {
        adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onClose() {
        // A close with no prior reward settles the reward listener to false, so it is done before
        // closeListener fires; a reward already set is left as it is.
        if (!adDisplay.rewardListener.isDone()) {
            adDisplay.rewardListener.set(false)
        }
        adDisplay.closeListener.set(true)
    }

    override fun onReward() {
        adDisplay.rewardListener.set(true)
    }

    override fun onAdLoaded(ad: HyBidRewardedAd) {
        fetchResult.set(DisplayableFetchResult(this))
    }

    override fun onLoadError(loadError: FetchFailureResult) {
        fetchResult.set(DisplayableFetchResult(loadError.fetchFailure))
    }

    override fun onDisplayError(displayFailure: DisplayErrorResult) {
        adDisplay.displayEventStream.sendEvent(DisplayResult(displayFailure.displayError))
    }
}
