/*
 * Turns a Google Mobile Ads interstitial load failure into a FairBid fetch failure. It completes
 * the pending fetch future with that failure, which ends the fetch for whoever waits on it.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd

class InterstitialFetchListener<Ad : InterstitialAd>(
    val fetchResult: SettableFuture<DisplayableFetchResult>,
    val interstitialCachedAdFactory: InterstitialAdWrapperFactory<Ad>,
    shortNameForTag: String,
) {
    /**
     * Prefixes every log line from this listener.
     */
    val tag = shortNameForTag + "InterstitialAdFetchListener"

    fun onFetchError(loadError: LoadAdError) {
        Logger.debug("$tag - onFetchError() triggered - ${loadError.code} - ${loadError.message}.")
        // Map the Google load error code to a RequestFailure
        val failure = when (loadError.code) {
            0 -> RequestFailure.INTERNAL
            1 -> RequestFailure.CONFIGURATION_ERROR
            2 -> RequestFailure.NETWORK_ERROR
            // For example, load error code 3 yields NO_FILL, and any code outside 0–3 becomes
            // UNKNOWN.
            3 -> RequestFailure.NO_FILL
            else -> RequestFailure.UNKNOWN
        }
        // The Google error message is carried along as the failure message.
        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(
                    failure,
                    loadError.message
                )
            )
        )
    }
}
