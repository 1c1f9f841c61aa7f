/*
 * Runs a test-suite banner load in two asynchronous stages. showBanner tears down any earlier
 * banner, marks the item loading and asks the repository to fetch with MREC or smart sizing. The
 * fetch future reaches onFetchResult through handleFetchResult. On success, onFetchResult waits
 * for the first display event, which handleDisplayResult turns into a fetch status. Both listeners
 * run on callbackExecutor. isLoading and notifyObservers bracket the whole flow.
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
    placementData: InstanceMetadata,
    repository: TestSuiteNetworkController
): ViewModelItem(placementData, repository) {
    companion object {
        @JvmField
        var instanceCount = 0;

        @JvmStatic
        fun handleFetchResult(g: BannerPlacement, result: FetchResult?, e: Throwable?) {
            val fetchResult = result
            // A non-null result wins even when a throwable is also passed. When both are null
            // nothing happens, so isLoading stays true.
            if (fetchResult != null) {
                g.onFetchResult(fetchResult)
            } else if (e != null) {
                g.isLoading = false
                g.notifyObservers()
                g.handleFetchFailure(FetchFailure.UNKNOWN)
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
                    setFetchStatus(FetchStatus.FILL, g.placementState)
                } else {
                    g.setErrorMessage(result.errorMessage)
                    setFetchStatus(FetchStatus.NO_FILL, g.placementState)
                }
            } else {
                // the display future failed
                g.setErrorMessage(e?.message)
                setFetchStatus(FetchStatus.ADAPTER_ERROR, g.placementState)
            }
            // Every branch reaches this, so the loading indicator is cleared whatever the outcome.
            g.isLoading = false
            g.notifyObservers()
        }
    }
    var bannerWrapper: BannerWrapper? = null
    fun showBanner(container: ViewGroup) {
        // The previous banner is destroyed before isLoading is raised and the new fetch starts.
        bannerWrapper?.destroyBanner(true)
        isLoading = true
        notifyObservers()
        val options = InternalBannerOptions()
        // MREC placements request MREC size; every other placement requests SMART.
        if (placementState.testSuitePlacement.isMrec) {
            options.bannerSize = BannerSize.MREC
        } else {
            options.bannerSize = BannerSize.SMART
        }
        options.isAdaptive = true
        options.container = container

        repository.fetch(placementState, options)
            .addListener({ result: FetchResult?, throwable: Throwable? ->
                handleFetchResult(this, result, throwable)
            }, callbackExecutor)
    }

    /**
     * Handles a completed fetch: on success, waits for the first display event of the banner;
     * otherwise reports the failure.
     */
    fun onFetchResult(fetchResult: FetchResult) {
        if (!fetchResult.isSuccess) {
            // Loading is cleared before the failure is dispatched, so observers already see the
            // request as finished.
            isLoading = false
            notifyObservers()
            fetchResult.fetchFailure?.let {
                // A no fill goes out on the main-thread event bus with the placement id. Other
                // failures go to handleFetchFailure, and a null fetchFailure counts as UNKNOWN.
                if (it.errorType === RequestFailure.NO_FILL) {
                    val eventBus =
                        EventBus.eventBusMainThread
                    // message code 10: no fill for the placement
                    val m = eventBus.obtainMessage(10)
                    m.obj = placementState.placementId
                    eventBus.sendMessage(m)
                } else {
                    handleFetchFailure(it)
                }

            } ?: handleFetchFailure(FetchFailure.UNKNOWN)
            // Returning here means displayOf is only reached for successful fetches.
            return
        }
        // isLoading is still true at this point and is cleared only once the display result
        // arrives.
        val banner =
            repository.displayOf(placementState)
        val bannerEventFuture =
            banner.displayEventStream.firstEventFuture
        bannerEventFuture.addListener(
            {
                    result, throwable -> handleDisplayResult(
                        this,
                        result,
                        throwable
                    )
            } ,callbackExecutor
        )
    }
}
