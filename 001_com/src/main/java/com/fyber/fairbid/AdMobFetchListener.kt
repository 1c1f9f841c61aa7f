/*
 * Turns an AdMob load failure into a failed DisplayableFetchResult and completes the supplied
 * future with it. Whoever waits on the fetch then sees a FetchFailure holding a mapped
 * RequestFailure and the SDK's message.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd

class AdMobFetchListener(
    val fetchResultFuture: SettableFuture<DisplayableFetchResult>,
    val interstitialCachedAdFactory: AdCacheProvider<InterstitialAd, GoogleInterstitialCachedAd>,
    shortNameForTag: String
) {

    /**
     * The tag is prefixed with the caller's short name; for example, "AdMob" gives
     * "AdMobInterstitialAdFetchListener".
     */
    val logTag: String = "${shortNameForTag}InterstitialAdFetchListener"

    fun onFetchError(loadError: LoadAdError) {
        Logger.debug("$logTag - onFetchError() triggered - ${loadError.code} - ${loadError.message}.")

        // load error codes: 0 internal, 1 invalid request, 2 network error, 3 no fill
        val error = when(loadError.code) {
            0 -> RequestFailure.INTERNAL
            1 -> RequestFailure.CONFIGURATION_ERROR
            2 -> RequestFailure.NETWORK_ERROR
            3 -> RequestFailure.NO_FILL
            else -> RequestFailure.UNKNOWN
        }

        // Codes outside 0 to 3 arrive here as UNKNOWN. The original SDK message is kept next to
        // the mapped type.
        fetchResultFuture.set(
            DisplayableFetchResult(
            FetchFailure(error, loadError.message)
        ))
    }
}
