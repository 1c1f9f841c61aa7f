/*
 * Turns the Google Mobile Ads full-screen callbacks for an interstitial into the mediation layer's
 * AdDisplay signals, logging each one under a tag built from the given short name. Both a
 * successful show and a failed show go to the display event stream. Clicks go to the click stream,
 * and impressions and dismissals set their listeners. The activity interceptor is removed from the
 * activity provider on dismissal and on a failed show, the two ways a display ends here.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Logger
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

/**
 * Callbacks that are fired on the life cycle of a full-screen interstitial ad.
 */
internal class InterstitialAdShowListener(
    private val activityProvider: ActivityProvider,
    private val activityInterceptor: ActivityInterceptor,
    private val adDisplay: AdDisplay,
    shortNameForTag: String
) : FullScreenContentCallback() {

    /**
     * For example, a short name of "X" gives the tag "XInterstitialAdShowListener".
     */
    private val tagName: String = "${shortNameForTag}InterstitialAdShowListener"

    /**
     * Called when fullscreen content is dismissed.
     */
    override fun onAdDismissedFullScreenContent() {
        Logger.debug("$tagName - onAdDismissedFullScreenContent() triggered")
        // Closing is signalled before the interceptor is removed.
        adDisplay.closeListener.set(true)
        activityProvider.removeActivityLifecycleCallbacks(activityInterceptor)

    }

    /**
     * Called when fullscreen content is shown.
     */
    override fun onAdShowedFullScreenContent() {
        Logger.debug("$tagName - onAdShowedFullScreenContent() triggered")
        adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    /**
     * Called when fullscreen content failed to show.
     */
    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        Logger.debug("$tagName - onAdFailedToShowFullScreenContent() triggered - ${adError.code} - ${adError.message}.")
        activityProvider.removeActivityLifecycleCallbacks(activityInterceptor)
        // The SDK error is mapped to the mediation error type before it is wrapped in a failed
        // DisplayResult.
        adDisplay.displayEventStream.sendEvent(DisplayResult(AdUtils.toDisplayError(adError)))
    }

    /**
     * Called when view is clicked.
     */
    override fun onAdClicked() {
        Logger.debug("$tagName - onAdClicked() triggered")
        adDisplay.clickEventStream.sendEvent(true)
    }

    /**
     * Called when an impression is recorded.
     */
    override fun onAdImpression() {
        Logger.debug("$tagName - onAdImpression() triggered")
        // The SDK's recorded impression is what marks the impression as billable.
        adDisplay.billableImpressionListener.set(true)
    }
}
