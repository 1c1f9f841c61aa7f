/*
 * Relays an interstitial's full-screen callbacks to AdDisplay and releases the activity
 * interceptor once the ad ends. A failed show or a dismissal removes the interceptor from the
 * activity provider, and a failure also sends the converted error. Showing, impression, click and
 * dismissal send SUCCESS, the billable flag, a click event and the close flag in turn.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Logger
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

internal class GoogleInterstitialShowListener(
    private val activityProvider: ActivityProvider,
    private val activityInterceptor: ActivityResumeHandler,
    private val adDisplay: AdDisplay,
    shortNameForTag: String
) : FullScreenContentCallback() {
    /**
     * With shortNameForTag X, the tag reads XInterstitialAdShowListener.
     */
    private val tag = "${shortNameForTag}InterstitialAdShowListener"

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        Logger.debug("$tag - onAdFailedToShowFullScreenContent() triggered - ${adError.code} - ${adError.message}.")
        activityProvider.removeActivityInterceptor(activityInterceptor)
        adDisplay.displayEventStream.sendEvent(DisplayResult(AdUtils.toDisplayError(adError)))
    }

    override fun onAdShowedFullScreenContent() {
        LogHelper.debug(StringBuilder(), tag, " - onAdShowedFullScreenContent() triggered")
        adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onAdImpression() {
        LogHelper.debug(StringBuilder(), tag, " - onAdImpression() triggered")
        adDisplay.billableImpressionListener.set(true)
    }

    override fun onAdDismissedFullScreenContent() {
        LogHelper.debug(StringBuilder(), tag, " - onAdDismissedFullScreenContent() triggered")
        // The close flag is set before the interceptor is removed; a successful show leaves the
        // interceptor registered until this point.
        adDisplay.closeListener.set(true)
        activityProvider.removeActivityInterceptor(activityInterceptor)
    }

    override fun onAdClicked() {
        LogHelper.debug(StringBuilder(), tag, " - onAdClicked() triggered")
        adDisplay.clickEventStream.sendEvent(true)
    }

}
