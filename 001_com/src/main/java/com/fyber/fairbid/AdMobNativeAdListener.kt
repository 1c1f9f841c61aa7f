/*
 * Listens to Google Mobile Ads native-ad events and turns them into FairBid fetch and display
 * signals. A load failure resolves the fetch future with a FetchFailure whose reason comes from
 * the AdMob error code. Impressions and clicks go to adDisplay, which must be assigned once
 * display is set up; until then the null checks drop those events.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import java.util.concurrent.atomic.AtomicBoolean

internal class AdMobNativeAdListener(adapterName: String, val fetchFuture: SettableFuture<DisplayableFetchResult>) : AdListener() {

    /**
     * Log lines are prefixed with the adapter name, e.g. "AdMob" gives "AdMobNativeAdListener".
     */
    private val logTag = "${adapterName}NativeAdListener"
    val failureReported = AtomicBoolean(false)

    var adDisplay: AdDisplay? = null

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        Logger.debug("$logTag - onAdFailedToLoad($loadAdError)")

        // compareAndSet lets only the first failure settle the future; later failures are logged
        // but otherwise ignored.
        if (failureReported.compareAndSet(false, true)) {
            val error = when (loadAdError.code) {
                //Something happened internally; for instance, an invalid response was received from the ad server.
                AdRequest.ERROR_CODE_INTERNAL_ERROR -> RequestFailure.INTERNAL
                //The ad request was invalid; for instance, the ad unit ID was incorrect.
                AdRequest.ERROR_CODE_INVALID_REQUEST -> RequestFailure.CONFIGURATION_ERROR
                //The ad request was unsuccessful due to network connectivity.
                AdRequest.ERROR_CODE_NETWORK_ERROR -> RequestFailure.NETWORK_ERROR
                //The ad request was successful, but no ad was returned due to lack of ad inventory.
                AdRequest.ERROR_CODE_NO_FILL -> RequestFailure.NO_FILL
                else -> RequestFailure.UNKNOWN
            }

            val failureResult = FetchFailure(error, loadAdError.message)
            fetchFuture.set(DisplayableFetchResult(failureResult))
        }
    }

    override fun onAdImpression() {
        Logger.debug("$logTag - onAdImpression()")
        // A single impression both reports a successful display and marks the impression as
        // billable.
        adDisplay?.displayEventStream?.sendEvent(DisplayResult.SUCCESS)
        adDisplay?.billableImpressionListener?.set(true)
    }

    override fun onAdClicked() {
        Logger.debug("$logTag - onAdClicked()")
        adDisplay?.clickEventStream?.sendEvent(true)
    }
}
