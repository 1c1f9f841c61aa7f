/*
 * Base loader for Amazon APS interstitial-style ads bought with a given bid. Subclasses supply the
 * ad type, adapter name and listener, and load either fails at once or fetches the bid on the UI
 * thread. The fetch future is returned right away and completed later, either by the subclass
 * listener or here when no activity is in the foreground. onClose reports the close to the ad
 * display.
 */
package com.fyber.fairbid

import android.app.Activity
import android.content.Context
import com.amazon.device.ads.DTBAdInterstitial
import com.amazon.device.ads.DTBAdInterstitialListener
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.protocol.TpnAdLoader
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

abstract class AmazonApsInterstitialLoader(
    price: Double,
    private val bidInfo: String,
    fetchFuture: SettableFuture<DisplayableFetchResult>,
    val uiThreadExecutorService: ExecutorService,
    context: Context,
    val activityProvider: ActivityProvider,
    private val apsApiWrapper: ApsApiWrapper,
    val executorService: ScheduledExecutorService,
    val adDisplay: AdDisplay
) : PricedFuture(price, fetchFuture), TpnAdLoader {

    /**
     * Holds the interstitial once fetchAd has been called. It stays null until a load finds a
     * foreground activity.
     */
    var interstitial: DTBAdInterstitial? = null

    internal abstract val adType: Constants.AdType
    internal abstract val adapterName: String
    internal abstract fun createListener(): DTBAdInterstitialListener

    private fun loadInterstitial() {
        val activity: Activity? = activityProvider.getForegroundActivity()

        if (activity != null) {
            // DTBAdInterstitial needs an Activity, so without a foreground activity the fetch is
            // skipped with SKIPPED_NO_ACTIVITY.
            val interstitial = DTBAdInterstitial(activity, createListener())
            interstitial.fetchAd(bidInfo)
            this.interstitial = interstitial
        } else {
            fetchFuture.set(DisplayableFetchResult(FetchFailure.SKIPPED_NO_ACTIVITY))
        }
    }

    override fun load(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("$adapterName - load() called")
        // Programmatic loads always fail with NO_FILL, and the message names the lowercased ad
        // type.
        if (fetchOptions.isPmnLoad) {
            fetchFuture.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.NO_FILL,
                        "$adapterName - Amazon APS does not support programmatic ${adType
                            .toString().lowercase(Locale.ROOT)}."
                    )
                )
            )
        } else {
            // The interstitial is created and fetched on the UI thread executor, not on the
            // caller's thread.
            uiThreadExecutorService.execute {
                loadInterstitial()
            }
        }
        return fetchFuture
    }

    open fun onClose() {
        Logger.debug("$adapterName - onClose() triggered")
        adDisplay.closeListener.set(true)
    }
}
