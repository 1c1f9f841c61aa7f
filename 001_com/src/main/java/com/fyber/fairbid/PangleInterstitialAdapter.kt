/*
 * Loads and shows Pangle interstitials through the common AbstractAdapter. load builds a
 * PAGInterstitialRequest, adds the programmatic markup when there is any, and starts loading under
 * the instance id. It then returns the adapter's futureResult at once, and the result arrives later
 * through PangleInterstitialLoadListener. show uses the stored ad to attach interaction callbacks
 * and show on the UI executor, or reports NOT_READY when no ad is stored.
 */
package com.fyber.fairbid

import android.app.Activity
import android.content.Context
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener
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

class PangleInterstitialAdapter(instanceId: String,
                                 context: Context,
                                 activityProvider: ActivityProvider,
                                 uiExecutorService: ExecutorService,
                                 executorService: ScheduledExecutorService): AbstractAdapter(
                                         instanceId,
                                         context,
                                         activityProvider,
                                         uiExecutorService,
                                         Constants.AdType.INTERSTITIAL,
                                         executorService) {

    private val pangleInterstitial: PangleInterstitialProvider = PangleInterstitialProvider

    /**
     * Returns the shared futureResult without waiting. Whether and when it completes depends on the
     * load listener built with this adapter.
     */
    override fun load(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("${adapterName()} - load() called.")
        val pmnAd = fetchOptions.pmnAd
        val request: PAGInterstitialRequest = PAGInterstitialRequest()
        // Markup is used only when a programmatic ad is present and its markup is non-empty. A
        // null pmnAd or "" gives a plain request by instance id.
        if (pmnAd != null && pmnAd.markup.length > 0) {
            request.setAdString(pmnAd.markup)
        }
        val listener:PAGInterstitialAdLoadListener = PangleInterstitialLoadListener(this)
        PAGInterstitialAd.loadAd(instanceId,request,listener)
        return futureResult
    }

    override fun show(activity: Activity) {
        // The stored ad is typed generically in the base adapter, so it is cast back to the Pangle
        // type before use.
        val ad: PAGInterstitialAd? = adapterData as PAGInterstitialAd?
        if (ad != null) {
            // The interaction listener is attached before the show call is queued, so callbacks
            // from showing reach this adapter.
            ad.setAdInteractionListener(PangleInterstitialListener(this))
            uiExecutorService.execute { showPangleAd(ad,activity) }
        }else{
            // Without a loaded ad, nothing is shown and the display stream reports NOT_READY right
            // away.
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }
    }

    override fun isAvailable(): Boolean {
        // Availability only checks that an ad object is stored.
        return (adapterData!=null)
    }

    private fun showPangleAd(ad: PAGInterstitialAd, activity: Activity) {
        ad.show(activity)
    }

    /**
     * Also used as the prefix in this adapter's log lines.
     */
    override fun adapterName(): String {
        return "PangleInterstitialAdapter"
    }
}
