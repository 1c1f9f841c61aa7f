/*
 * Receives callbacks for one Ogury rewarded ad and routes them into the mediation layer, first for
 * the fetch and then for display. The loaded flag splits the two phases. Before a load, an error
 * completes the fetch future with a failure. After a load, errors become display errors on the
 * cached ad's display event stream. Reward, impression, click and close callbacks go to the cached
 * ad's AdDisplay listeners and to its onAdClosed.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.ogury.ad.OguryAdError
import com.ogury.ad.OguryReward
import com.ogury.ad.OguryRewardedAd
import com.ogury.ad.OguryRewardedAdListener
import java.util.concurrent.atomic.AtomicBoolean

internal class OguryCachedRewardedAdListener(
    private val fetchResult: SettableFuture<DisplayableFetchResult>,
    private val oguryCachedAd: OguryCachedRewardedAdLoader
) : OguryRewardedAdListener {

    /**
     * Set once by onAdLoaded and never cleared, so every later error is treated as a display
     * error.
     */
    private val loaded = AtomicBoolean(false)

    override fun onAdLoaded(ad: OguryRewardedAd) {
        // compareAndSet lets only the first load callback complete the fetch future with the
        // cached ad.
        if (loaded.compareAndSet(false, true)) {
            Logger.debug("OguryRewardedListener - onAdLoaded")
            fetchResult.set(DisplayableFetchResult(oguryCachedAd))
        }
    }

    override fun onAdError(ad: OguryRewardedAd, error: OguryAdError) {
        if (loaded.get()) {
            val result = when {
                error != null -> {
                    // Error codes map to display error types: 3002 and any unlisted code give
                    // INTERNAL_ERROR, 3202 gives APP_NOT_FOREGROUND, 3203 gives NOT_READY and 3200
                    // gives AD_EXPIRED. For example, code 3200 after a load sends an AD_EXPIRED
                    // error.
                    when (error.code) {
                        3002 -> DisplayResult.Error(
                            DisplayResult.ErrorType.INTERNAL_ERROR,
                            error.message,
                            null
                        )
                        3202 -> DisplayResult.Error(
                            DisplayResult.ErrorType.APP_NOT_FOREGROUND,
                            error.message,
                            null
                        )
                        3203 -> DisplayResult.Error(
                            DisplayResult.ErrorType.NOT_READY,
                            error.message,
                            null
                        )
                        3200 -> DisplayResult.Error(
                            DisplayResult.ErrorType.AD_EXPIRED,
                            error.message,
                            null
                        )
                        else -> DisplayResult.Error(
                            DisplayResult.ErrorType.INTERNAL_ERROR,
                            error.message,
                            null
                        )
                    }
                }
                else -> DisplayResult.Error(
                    DisplayResult.ErrorType.INTERNAL_ERROR,
                    "Some unknown error occurred",
                    null
                )
            }

            oguryCachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult(result))
            Logger.debug("OguryRewardedListener - onAdError")
        } else {
            @Suppress("CascadeIf")
            if (OguryErrorMapper.isNoFill(error)) {
                fetchResult.set(DisplayableFetchResult(FetchFailure(RequestFailure.NO_FILL, error.message)))
                Logger.debug("OguryRewardedListener - isNoFill")
            } else {
                fetchResult.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            OguryErrorMapper.toRequestFailure(error),
                            error.message
                        )
                    )
                )
                Logger.debug("OguryRewardedListener - Unknown")
            }
        }
    }

    override fun onAdRewarded(ad: OguryRewardedAd, reward: OguryReward) {
        Logger.debug("OguryAdapter - onAdRewarded - Currency ${reward.name} with value ${reward.value}")
        Logger.debug("OguryCachedRewardedAd - onCompletion() called")
        // Marks the reward as earned on the ad display's reward listener.
        oguryCachedAd.adDisplay.rewardListener.set(true)
        Logger.debug("OguryCachedRewardedAd - onReward()")
    }

    override fun onAdImpression(ad: OguryRewardedAd) {
        // An impression counts both as a successful display and as a billable impression.
        oguryCachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
        oguryCachedAd.adDisplay.billableImpressionListener.set(true)
    }

    override fun onAdClicked(ad: OguryRewardedAd) {
        oguryCachedAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdClosed(ad: OguryRewardedAd) {
        oguryCachedAd.onAdClosed()
    }
}
