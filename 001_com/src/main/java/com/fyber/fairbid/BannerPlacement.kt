/*
 * Runs a test-suite banner load in two asynchronous stages. showBanner tears down any earlier
 * banner, marks the item loading and asks the repository to fetch with MREC or smart sizing. The
 * fetch future reaches onFetchResult through handleFetchResult. On success, onFetchResult waits
 * for the first display event, which handleDisplayResult turns into a fetch status. Both listeners
 * run on handlerExecutor. isActive and notifyObservers bracket the whole flow.
 */
package com.fyber.fairbid

import android.view.ViewGroup
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.common.banner.BannerWrapper
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.sdk.testsuite.bus.EventBus

/**
 * Test suite item for a banner placement: loads a banner into a given container and
 * tracks the outcome of the fetch and of the display.
 */
class BannerPlacement(
    placementData: AdPlacement,
    repository: TestSuiteNetworkController
): ViewModelItem(placementData, repository) {
    companion object {
        @JvmField
        var instanceCount = 0;

        @JvmStatic
        fun handleFetchResult(g: BannerPlacement, result: FetchResult?, e: Throwable?) {
            val fetchResult = result
            // A non-null result wins even when a throwable is also passed. When both are null
            // nothing happens, so isActive stays true.
            if (fetchResult != null) {
                g.onFetchResult(fetchResult)
            } else if (e != null) {
                g.isActive = false
                g.notifyObservers()
                g.postFetchFailure(FetchFailure.UNKNOWN)
            }
        }

        /**
         * Invoked with the first display event of a fetched banner; records a fill,
         * a no fill or an adapter error.
         */
        @JvmStatic
        fun handleDisplayResult(
            g: BannerPlacement,
            result: DisplayResult?,
            e: Throwable?
        ) {
            val result = result
            if (result != null) {
                // a display result was delivered
                if (result.isSuccess) {
                    val bannerWrapper = result.bannerWrapper
                    // Kept so that the next showBanner call can destroy this banner before
                    // fetching another.
                    g.bannerWrapper = bannerWrapper
                    bannerWrapper?.onBannerAttachedToView()
                    postFetchStatus(FetchStatus.FILL, g.placementData)
                } else {
                    g.postError(result.errorMessage)
                    postFetchStatus(FetchStatus.NO_FILL, g.placementData)
                }
            } else {
                // the display future failed
                g.postError(e?.message)
                postFetchStatus(FetchStatus.ADAPTER_ERROR, g.placementData)
            }
            // Every branch reaches this, so the loading indicator is cleared whatever the outcome.
            g.isActive = false
            g.notifyObservers()
        }
    }
    var bannerWrapper: BannerWrapper? = null
    fun showBanner(container: ViewGroup?) {
        // The previous banner is destroyed before isActive is raised and the new fetch starts.
        bannerWrapper?.destroyBanner(true)
        isActive = true
        notifyObservers()
        val options = InternalBannerOptions()
        // MREC placements request MREC size; every other placement requests SMART.
        if (placementData.placement.isMrec) {
            options.bannerSize = BannerSize.MREC
        } else {
            options.bannerSize = BannerSize.SMART
        }
        options.isAdaptive = true
        options.container = container

        repository.fetchAd(placementData, options)
            .addListener({ result: FetchResult?, throwable: Throwable? ->
                handleFetchResult(this, result, throwable)
            }, handlerExecutor)
    }

    /**
     * Handles a completed fetch: on success, waits for the first display event of the banner;
     * otherwise reports the failure.
     */
    fun onFetchResult(fetchResult: FetchResult) {
        if (!fetchResult.isSuccess) {
            // Loading is cleared before the failure is dispatched, so observers already see the
            // request as finished.
            isActive = false
            notifyObservers()
            fetchResult.fetchFailure?.let {
                // A no fill goes out on the main-thread event bus with the placement id. Other
                // failures go to postFetchFailure, and a null fetchFailure counts as UNKNOWN.
                if (it.errorType === RequestFailure.NO_FILL) {
                    val eventBus =
                        EventBus.eventBusMainThread
                    // message code 10: no fill for the placement
                    val m = eventBus.obtainMessage(10)
                    m.obj = placementData.instanceId
                    eventBus.sendMessage(m)
                } else {
                    postFetchFailure(it)
                }

            } ?: postFetchFailure(FetchFailure.UNKNOWN)
            // Returning here means showAd is only reached for successful fetches.
            return
        }
        // isActive is still true at this point and is cleared only once the display result
        // arrives.
        val banner =
            repository.showAd(placementData)
        val bannerEventFuture =
            banner.displayEventStream.firstEventFuture
        bannerEventFuture.addListener(
            {
                    result, throwable -> handleDisplayResult(
                        this,
                        result,
                        throwable
                    )
            } ,handlerExecutor
        )
    }
}
