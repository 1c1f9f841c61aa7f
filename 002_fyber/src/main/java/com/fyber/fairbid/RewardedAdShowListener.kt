/*
 * Forwards Google Mobile Ads full-screen and reward callbacks for a rewarded ad to the shared
 * AdDisplay, logging each under a tag prefixed with shortNameForTag. Showing and failing to show
 * both end on the display event stream. Impressions, dismissal and earned rewards set their
 * listeners, and each click sends a click event. The activity interceptor is removed from the
 * ActivityProvider on either exit: a show failure or a dismissal. One instance serves as both
 * FullScreenContentCallback and OnUserEarnedRewardListener.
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
    private val activityInterceptor: ActivityResumeHandler,
    private val adDisplay: AdDisplay,
    shortNameForTag: String
) : FullScreenContentCallback(), OnUserEarnedRewardListener {

    private val tag = "${shortNameForTag}RewardedAdShowListener"

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        Logger.debug("$tag - onAdFailedToShowFullScreenContent() triggered - ${adError.code} - ${adError.message}.")
        activityProvider.removeActivityInterceptor(activityInterceptor)
        adDisplay.displayEventStream.sendEvent(DisplayResult(adError.toDisplayFailure()))
    }

    override fun onAdShowedFullScreenContent() {
        Logger.debug("$tag - onAdShowedFullScreenContent() triggered")
        adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onAdImpression() {
        Logger.debug("$tag - onAdImpression() triggered")
        adDisplay.billableImpressionListener.set(true)
    }

    override fun onAdDismissedFullScreenContent() {
        Logger.debug("$tag - onAdDismissedFullScreenContent() triggered")
        adDisplay.closeListener.set(true)
        activityProvider.removeActivityInterceptor(activityInterceptor)
    }

    override fun onAdClicked() {
        Logger.debug("$tag - onAdClicked() triggered")
        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onUserEarnedReward(rewardItem: RewardItem) {
        // The reward amount and type are only logged; the display learns just that a reward was
        // earned.
        Logger.debug("$tag - onUserEarnedReward() triggered - ${rewardItem.amount} ${rewardItem.type}")
        adDisplay.rewardListener.set(true)
    }
}
