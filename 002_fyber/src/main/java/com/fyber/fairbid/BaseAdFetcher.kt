/*
 * Turns Pangle SDK callbacks into the two channels the mediation layer reads: fetchResult for the
 * load outcome, and adDisplay for what happens while showing. Because every callback handler is
 * final, subclasses can change only logTag and how they load and keep the ad, not how events are
 * routed. Show-time events go to separate channels: display results and clicks are sent as events,
 * while a close sets the close listener.
 */
package com.fyber.fairbid

import android.content.Context
import com.bytedance.sdk.openadsdk.api.PangleAd
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

/**
 * Shared callback handling for Pangle fetchers. Load errors complete fetchResult, and show errors,
 * impressions, clicks and closes go to adDisplay. Subclasses supply logTag.
 */
internal abstract class BaseAdFetcher<Ad : PangleAd> (
    val instanceId: String,
    context: Context,
    activityProvider: ActivityProvider,
    val uiExecutorService: ExecutorService,
    adType: Constants.AdType,
    executorService: ScheduledExecutorService,
    adDisplay: AdDisplay = AdDisplay.newBuilder().build()
) : AbstractCachedAd(adDisplay, activityProvider, executorService),
    AdFetcher,
    AdEventCallback<PangleAd, FetchFailure>,
    AdShowCallback {

    /**
     * The future is created once per fetcher, and this class sets it only when a load fails.
     */
    protected val fetchResult: SettableFuture<DisplayableFetchResult?> = SettableFuture.create()
    protected abstract val logTag: String

    /**
     * Starts as null, and nothing in this class assigns it.
     */
    protected var ad: Ad? = null

    final override fun onLoadError(loadError: FetchFailure) {
        Logger.warn("$logTag - onLoadError() called. Error: ${loadError.errorType}")
        fetchResult.set(DisplayableFetchResult(loadError))
    }

    final override fun onShowError(displayFailure: ShowFailure) {
        Logger.warn("$logTag - onShowError() called")
        // Every show failure is reported as INTERNAL_ERROR with RequestFailure.INTERNAL and no
        // message, whatever displayFailure contains.
        adDisplay.displayEventStream.sendEvent(
            DisplayResult(DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, null, RequestFailure.INTERNAL))
        )
    }

    final override fun onImpression() {
        adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    final override fun onClick() {
        adDisplay.clickEventStream.sendEvent(true)
    }

    final override fun onClose() {
        // Unlike impressions and clicks, a close is recorded by setting a value rather than by
        // sending an event.
        adDisplay.closeListener.set(true)
    }

}
