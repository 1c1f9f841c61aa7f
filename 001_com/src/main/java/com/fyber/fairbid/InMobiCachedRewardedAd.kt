/*
 * Wraps one InMobi interstitial used as a rewarded ad for a PMN placement. loadPmn must run
 * before show: it creates the listener tied to the fetch future and starts loading from the PMN
 * markup. show reports NOT_READY until the interstitial is ready, and otherwise displays it on the
 * UI executor.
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

internal class InMobiCachedRewardedAd(
    val placementId: Long,
    val context: Context,
    private val uiExecutor: ExecutorService
) : CachedAd2() {
    val adDisplay = AdDisplay.newBuilder()
        .supportsBillableImpressionCallback(true)
        .build()

    var interstitial: InMobiInterstitial? = null
    val logTag = "InMobiCachedRewardedAd ($placementId)"

    lateinit var adListener: InMobiRewardedAdListener

    override fun isAvailable(): Boolean = interstitial?.isReady ?: false

    fun loadPmn(pmnAd: PMNAd, fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("$logTag - loadPmn() called. PMN = $pmnAd")
        adListener = InMobiRewardedAdListener(this, fetchResult)
        val markup = pmnAd.markup
        // Null or empty markup settles the fetch future at once with an INTERNAL failure and
        // leaves interstitial null, so isAvailable stays false.
        if (markup.isNullOrEmpty()) {
            Logger.debug("$logTag - markup is null.")
            fetchResult.set(
                DisplayableFetchResult(
                    FetchFailure(RequestFailure.INTERNAL, "PMN markup is null")
                )
            )
        } else {
            // The markup string is loaded as its UTF-8 bytes. The fetch future is completed by
            // adListener, not by this method.
            interstitial = InMobiInterstitial(context, placementId, adListener).apply {
                setExtras(FailureMapper.extras)
                setListener(adListener)
                load(markup.toByteArray())
            }
        }
    }

    override fun show(): AdDisplay {
        LogHelper.log(StringBuilder(), logTag, " - show() called")
        return adDisplay.apply {
            // Every call returns the same adDisplay instance. Readiness is checked on the caller's
            // thread before the show is posted to the UI executor.
            if (!isAvailable()) {
                displayEventStream.sendEvent(DisplayResult.NOT_READY)
            } else {
                uiExecutor.execute {
                    interstitial?.also {
                        it.show()
                    } ?: Logger.error("$logTag - Rewarded ad was not loaded")
                }
            }
        }
    }
}
