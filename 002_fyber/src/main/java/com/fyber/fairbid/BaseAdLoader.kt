/*
 * Defines the contract for loaders that turn a Bundle of extras and an optional marketplace string
 * into a typed ad request, then load it as a regular or rewarded ad. It also offers a shared entry
 * point that starts the Google Mobile Ads SDK.
 */
package com.fyber.fairbid

import android.content.Context
import android.os.Bundle
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

abstract class BaseAdLoader<Request : AdRequest, LoadCallback> {

    abstract fun loadAd(
        context: Context,
        placementId: String,
        adRequest: Request,
        loadCallback: LoadCallback
    )

    abstract fun loadRewardedAd(
        context: Context,
        placementId: String,
        adRequest: Request,
        loadCallback: RewardedAdLoadCallback
    )

    abstract fun createRequest(extras: Bundle, marketplace: String?): Request

    companion object {
        @JvmStatic
        fun initialize(context: Context, callback: () -> Unit) {
            // The caller's callback is routed through the SDK's completion listener, so it runs
            // only once initialization reports back.
            MobileAds.initialize(context, { onInitialized(callback, it) })
        }

        private fun onInitialized(
            callback: () -> Unit,
            initializationStatus: InitializationStatus
        ) {
            // The status is never inspected, so the callback runs the same way whatever the
            // adapters report.
            callback()
        }
    }
}
