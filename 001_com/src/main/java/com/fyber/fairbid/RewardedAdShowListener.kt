/*
 * Bridges the ads SDK's full-screen and reward callbacks for a rewarded ad into the shared
 * AdDisplay. Each callback logs with a tag and then sends an event or completes a future that the
 * display's consumers listen on. Showing, failing, impression, click, reward and dismissal each
 * map to one signal. The activity interceptor is unregistered when showing fails or the ad is
 * dismissed.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Logger
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem

class RewardedAdShowListener(
        private val activityProvider: ActivityProvider,
        private val activityInterceptor: ActivityInterceptor,
        private val adDisplay: AdDisplay,
        shortNameForTag: String
) : FullScreenContentCallback(), OnUserEarnedRewardListener {

    /**
     * The given short name is prefixed, so "X" gives "XRewardedAdShowListener".
     */
    private val tag = "${shortNameForTag}RewardedAdShowListener"

    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        Logger.debug("$tag - onAdFailedToShowFullScreenContent() triggered - ${error.code} - ${error.message}.")
        activityProvider.removeActivityLifecycleCallbacks(activityInterceptor)
        // Sends the SDK error mapped to a display error, so display consumers see a failure
        // instead of a success.
        adDisplay.displayEventStream.sendEvent(DisplayResult(AdUtils.toDisplayError(error)))
    }

    override fun onAdShowedFullScreenContent() {
        Logger.debug("$tag - onAdShowedFullScreenContent() triggered")
        adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onAdImpression() {
        Logger.debug("$tag - onAdImpression() triggered")
        // Completes the billable impression future. This is separate from the display success sent
        // when the ad is shown.
        adDisplay.billableImpressionListener.set(true)
    }

    override fun onAdDismissedFullScreenContent() {
        Logger.debug("$tag - onAdDismissedFullScreenContent() triggered")
        // Close is signalled before the interceptor is removed.
        adDisplay.closeListener.set(true)
        activityProvider.removeActivityLifecycleCallbacks(activityInterceptor)
    }

    override fun onAdClicked() {
        Logger.debug("$tag - onAdClicked() triggered")
        // Every click sends an event, so consumers that read only the first event see a single
        // click.
        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onUserEarnedReward(rewardItem: RewardItem) {
        Logger.debug("$tag - onUserEarnedReward() triggered - ${rewardItem.amount} ${rewardItem.type}")
        // The reward amount and type are only logged. Consumers learn just that a reward was
        // earned.
        adDisplay.rewardListener.set(true)
    }
}
