/*
 * Loads and shows Pangle interstitials for one FairBid instance id. fetch starts a Pangle load and
 * returns the base class's future, which onAdReady completes after storing the loaded ad.
 * showInActivity needs that stored ad and reports NOT_READY without it.
 */
package com.fyber.fairbid

import android.app.Activity
import android.content.Context
import com.bytedance.sdk.openadsdk.api.PangleAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

/**
 * Pangle interstitial adapter
 */
internal class PangleInterstitialAdapter(
    instanceId: String,
    context: Context,
    activityProvider: ActivityProvider,
    uiExecutorService: ExecutorService,
    executorService: ScheduledExecutorService,
    private val pangleInterstitial: PangleInterstitialLoader
) : BaseAdFetcher(
    instanceId,
    context,
    activityProvider,
    uiExecutorService,
    Constants.AdType.INTERSTITIAL,
    executorService
), AdEventListener<PangleAd> {

    private val adapterName = "PangleInterstitialAdapter"

    override fun getLogTag(): String = adapterName

    override fun fetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("$adapterName - load() called.")

        // Use the ad markup, when there is one
        val pmnAd = fetchOptions.pmnAd
        val request = PAGInterstitialRequest()
        // A non-empty markup from pmnAd is attached to the request; otherwise the request carries
        // no ad string.
        if (pmnAd != null && pmnAd.markup.isNotEmpty()) {
            request.setAdString(pmnAd.markup)
        }
        PAGInterstitialAd.loadAd(instanceId, request, PangleInterstitialLoadListener(this))
        return fetchResult
    }

    override fun showInActivity(activity: Activity) {
        (ad as PAGInterstitialAd?)?.run {
            // The interaction listener is attached before show, so callbacks raised by showing
            // reach this adapter. Show itself is posted to the UI executor.
            setAdInteractionListener(PangleInterstitialListener(this@PangleInterstitialAdapter))
            uiExecutor.execute {
                this.show(activity)
            }
        } ?: run {
            // Reached whenever no interstitial is stored, for example before onAdReady has run.
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }
    }

    override fun isAvailable() = ad != null

    override fun onAdReady(ad: PangleAd) {
        // The as? cast stores null for a PangleAd that is not a PAGInterstitialAd, yet the fetch
        // result is still set with this adapter.
        this.ad = ad as? PAGInterstitialAd
        fetchResult.set(DisplayableFetchResult(this))
    }
}
