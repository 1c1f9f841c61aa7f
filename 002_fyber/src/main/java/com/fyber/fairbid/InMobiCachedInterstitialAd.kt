/*
 * Wraps an InMobi interstitial loaded from a PMN ad's markup and exposes it as a cached ad.
 * loadPmn must run first: it creates the listener and interstitial and starts the load, or it
 * completes the fetch future with a failure when there is no markup. show then reports NOT_READY
 * or hands the actual show to the UI executor.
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

internal class InMobiCachedInterstitialAd(
    val placementId: Long,
    val context: Context,
    private val uiExecutor: ExecutorService,
    val adDisplay: AdDisplay = AdDisplay.newBuilder().supportsBillableImpressionCallback(true).build()
) : CachedAd2() {

    val logTag = "InMobiCachedInterstitialAd ($placementId)"

    var interstitial: InMobiInterstitial? = null
    /**
     * Assigned in loadPmn. A second call to loadPmn replaces both it and interstitial.
     */
    lateinit var adListener: InMobiInterstitialListener

    companion object {
        /**
         * Runs on the UI executor. If interstitial is null by then, only an error is logged.
         */
        private fun showLoadedAd(cachedAd: InMobiCachedInterstitialAd) {
            cachedAd.interstitial?.show() ?: run {
                Logger.error("InMobiCachedInterstitialAd - Interstitial ad was not loaded")
            }
        }
    }

    /**
     * @param pmnAd The PMN ad whose markup is loaded.
     */
    fun loadPmn(pmnAd: PMNAd, fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("$logTag - loadPmn() called. PMN = $pmnAd")

        adListener = InMobiInterstitialListener(this, fetchResult)

        // Null and empty markup both take the failure branch below. Otherwise the string is loaded
        // as UTF-8 bytes, Kotlin's default for toByteArray.
        pmnAd.markup?.takeIf {
            it.isNotEmpty()
        }?.let {
            interstitial = InMobiInterstitial(context, placementId, adListener).apply {
                setExtras(FailureMapper.extras)
                setListener(adListener)
                load(it.toByteArray())
            }
        } ?: run {
            Logger.debug("$logTag - markup is null.")
            fetchResult.set(
                DisplayableFetchResult(
                    FetchFailure(RequestFailure.INTERNAL, "PMN markup is null")
                )
            )
        }
    }

    /**
     * False until loadPmn has created an interstitial and the SDK reports it ready.
     */
    override fun isAvailable(): Boolean = interstitial?.isReady ?: false

    override fun show(): AdDisplay {
        Logger.debug("$logTag - show() called")

        // Returns the same adDisplay on every call, so its streams carry the events of each show.
        return adDisplay.apply {
            if (!isAvailable()) {
                displayEventStream.sendEvent(DisplayResult.NOT_READY)
            } else {
                uiExecutor.execute { showLoadedAd(this@InMobiCachedInterstitialAd) }
            }
        }
    }
}
