/*
 * Turns Pangle's native-ad load callbacks into a completed SettableFuture of
 * DisplayableFetchResult. On success, the loaded PAGNativeAd is wrapped in a PangleNativeCachedAd
 * together with the FairBid placement id and the context. On failure, the numeric code and the
 * message are converted by PangleErrorFactory into a fetch failure. Either callback completes the
 * future, so code waiting on it resolves whether or not the load worked.
 */
package com.fyber.fairbid

import android.content.Context

import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdLoadListener
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

internal class PangleNativeAdListener(
    private val fairBidPlacementId: String,
    private val context: Context,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : PAGNativeAdLoadListener {
    override fun onAdLoaded(nativeAd: PAGNativeAd) {
        Logger.debug("PangleNativeAdFetchListener - Native ad loaded.")
        fetchResult.set(
            DisplayableFetchResult(
                PangleNativeCachedAd(
                    nativeAd,
                    fairBidPlacementId,
                    context
                )
            )
        )
    }

    override fun onError(error: Int, message: String) {
        Logger.warn("PangleNativeAdFetchListener - Native load failed with code=$error message=$message")
        fetchResult.set(
            DisplayableFetchResult(
                PangleErrorFactory.createFetchFailure(error, message)
            )
        )
    }
}
