/*
 * Fetches an Amazon APS interstitial for an already won bid and relays its events to an AdDisplay.
 * fetch fails PMN loads at once with NO_FILL; otherwise it moves to uiExecutor, where
 * fetchInterstitial needs a foreground activity to build and load a DTBAdInterstitial with the
 * subclass listener. Here fetchResult is completed only on failure; success is left to that
 * listener. Subclasses supply the name, ad type and listener.
 */
package com.fyber.fairbid

import android.content.Context
import com.amazon.device.ads.DTBAdInterstitial
import com.amazon.device.ads.DTBAdInterstitialListener
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

abstract class AbstractDtbInterstitialAd(
    cpm: Double,
    val bidInfo: String,
    fetchResult: SettableFuture<DisplayableFetchResult>,
    val uiExecutor: ExecutorService,
    context: Context,
    val activityProvider: ActivityProvider,
    val apsApiWrapper: DtbApsApiWrapper,
    val scheduler: ScheduledExecutorService,
    val adDisplay: AdDisplay
) : BaseFetchRequest(cpm, fetchResult), AdFetcher, AdEventCallback<Unit, Unit>,
    AdShowCallback<Unit> {

    /**
     * Holds the interstitial built by the last fetchInterstitial call; stays null when no activity
     * was found or fetch has not yet run.
     */
    var interstitial: DTBAdInterstitial? = null

    /**
     * Runs on uiExecutor because the ad is built with an Activity; without a foreground activity
     * the future fails with ACTIVITY_NOT_FOUND and no ad object is created.
     */
    private fun fetchInterstitial() {
        val activity = activityProvider.foregroundActivity
        if (activity == null) {
            fetchResult.set(DisplayableFetchResult(FetchFailure.ACTIVITY_NOT_FOUND))
        } else {
            val listener = createListener()
            interstitial = DTBAdInterstitial(activity, listener).also {
                it.fetchAd(bidInfo)
            }
        }
    }

    abstract fun getNetworkName(): String
    abstract fun getAdType(): Constants.AdType
    abstract fun createListener(): DTBAdInterstitialListener

    final override fun fetch(options: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("${getNetworkName()} - load() called")

        // PMN loads finish synchronously with NO_FILL; the ad type is lowercased with Locale.ROOT
        // so the message does not depend on the device locale.
        if (options.isPmnLoad) {
            fetchResult.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.NO_FILL,
                        "${getNetworkName()} - Amazon APS does not support programmatic ${getAdType().toString().lowercase(Locale.ROOT)}."
                    )
                )
            )
        } else {
            uiExecutor.execute {
                fetchInterstitial()
            }
        }

        return fetchResult
    }

    final override fun onClick() {
        Logger.debug("${getNetworkName()} - onClick() triggered")
        adDisplay.clickEventStream.sendEvent(true)
    }

    final override fun onImpression() {
        Logger.debug("${getNetworkName()} - onImpression() triggered")
        adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onClose() {
        Logger.debug("${getNetworkName()} - onClose() triggered")
        adDisplay.closeListener.set(true)
    }
}
