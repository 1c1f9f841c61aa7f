/*
 * Loads an InMobi interstitial from programmatic bid markup and shows it as a rewarded ad.
 * loadPmnAd creates the listener that is handed the caller's fetch future. It fails that future at
 * once when the markup is null or empty, and otherwise starts the load with the markup bytes. show
 * dispatches to the UI executor only when the interstitial reports ready, and otherwise emits
 * NOT_READY on the display stream.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.sdk.ads.PMNAd
import com.inmobi.ads.InMobiInterstitial
import java.util.concurrent.ExecutorService

internal class CachedInMobiRewardedAd(
    private val placementId: Long,
    private val context: Context,
    private val uiExecutor: ExecutorService,
    private val adDisplay: AdDisplay
) : CachedAd2() {
    private val tag = "InMobiCachedRewardedAd ($placementId)"

    private var interstitial: InMobiInterstitial? = null
    private lateinit var adListener: InMobiInterstitialListener2

    fun loadPmnAd(
        pmnAd: PMNAd,
        fetchResult: SettableFuture<DisplayableFetchResult>
    ) {
        Logger.debug("$tag - loadPmn() called. PMN = $pmnAd")
        // Created before the markup check, so adListener is set even when the early return skips
        // creating the interstitial.
        adListener = InMobiInterstitialListener2(this, fetchResult)

        val bidResponse = pmnAd.markup
        if (bidResponse.isNullOrEmpty()) {
            Logger.debug("$tag - markup is null.")
            fetchResult.set(DisplayableFetchResult(FetchFailure(RequestFailure.INTERNAL,
                "PMN markup is null")))
            return
        }

        interstitial = InMobiInterstitial(context, placementId, adListener).apply {
            setExtras(InMobiErrorMapper.extras)
            setListener(adListener)
            // The markup string is converted with Kotlin's default UTF-8 encoding.
            load(bidResponse.toByteArray())
        }
    }

    override fun show(): AdDisplay {
        Logger.debug("$tag - show() called")
        if (!isAvailable()) {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        } else {
            uiExecutor.execute {
                interstitial?.show() ?: run { Logger.error("$tag - Rewarded ad was not loaded") }
            }
        }
        return adDisplay
    }

    /**
     * False while no interstitial exists, for example after empty markup; otherwise it follows
     * InMobi's readiness check.
     */
    override fun isAvailable() = interstitial?.isReady() ?: false
}
