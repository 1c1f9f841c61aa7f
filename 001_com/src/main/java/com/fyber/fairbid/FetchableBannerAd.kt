/*
 * Drives one test-suite banner placement through fetch and display, keeping the inherited ViewModelItem
 * flags in step with the adapter's asynchronous callbacks. startFetch marks the item as fetching,
 * notifies observers and sends completion to onFetchComplete on ViewModelItem.handlerExecutor.
 * onFetchComplete records a fill, a no fill or an adapter error, then notifies observers again.
 * showAd asks the adapter to show the placement and routes the close and first-display events back
 * to this item.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.sdk.testsuite.bus.EventBus

class FetchableBannerAd(placementData: AdPlacement, repository: TestSuiteNetworkController) :
        ViewModelItem(placementData, repository) {

    /**
     * Observers are notified before the request starts so the list can show the fetching state at
     * once; the result arrives later through onFetchComplete.
     */
    fun startFetch() {
        isActive = true
        notifyObservers()
        repository.fetchAd(
                placementData, null
        ).addListener({ result: FetchResult?, error: Throwable? -> onFetchComplete(result, error) }, handlerExecutor)
    }

    /**
     * A null result, and a failed result without a FetchFailure, both end as ADAPTER_ERROR with
     * FetchFailure.UNKNOWN; a NO_FILL failure is cleared but never given a failure.
     */
    private fun onFetchComplete(result: FetchResult?, error: Throwable?) {
        isActive = false
        if (result != null) {
            if (result.isSuccess) {
                isReady = true
                postFetchStatus(FetchStatus.FILL, placementData)
            } else {
                updateReadyState()
                val fetchFailure = result.fetchFailure
                when {
                    fetchFailure != null -> {
                        if (fetchFailure.errorType == RequestFailure.NO_FILL) {
                            // Message 10 on the test suite bus carries the placement that got no fill
                            val eventBusMainThread = EventBus.eventBusMainThread
                            val message = eventBusMainThread.obtainMessage(10)
                            message.obj = placementData.instanceId
                            eventBusMainThread.sendMessage(message)
                            postFetchStatus(FetchStatus.NO_FILL, placementData)
                        } else {
                            postFetchFailure(fetchFailure)
                            postFetchStatus(FetchStatus.ADAPTER_ERROR, placementData)
                        }
                    }
                    else -> {
                        postFetchFailure(FetchFailure.UNKNOWN)
                        postFetchStatus(FetchStatus.ADAPTER_ERROR, placementData)
                    }
                }
            }
        } else {
            updateReadyState()
            postFetchFailure(FetchFailure.UNKNOWN)
            postFetchStatus(FetchStatus.ADAPTER_ERROR, placementData)
        }

        // Runs on every path, so observers always see isFetching turned back to false.
        notifyObservers()
    }


    /**
     * updateReadyState runs as soon as both listeners are attached, without waiting for either event.
     */
    fun showAd() {
        val display = repository.showAd(placementData)
        display.closeListener?.addListener({ _, _ -> onDisplayClosed() }, handlerExecutor)

        display.displayEventStream?.firstEventFuture?.addListener(SettableFuture.Listener<DisplayResult> { result, throwable -> onDisplayResult(result, throwable) }, handlerExecutor)
        updateReadyState()
    }

    /**
     * A successful result changes nothing; a failure sets the result's error, and a missing result
     * resets and notifies before using the throwable, with "Unknown error" as the fallback.
     */
    private fun onDisplayResult(result: DisplayResult?, throwable: Throwable?) {
        if (result != null) {
            if (!result.isSuccess) {
                val error = result.error
                if (error != null) {
                    postError(error.errorMessage)
                } else {
                    postError("Unknown error")
                }
            }
        } else {
            updateReadyState()
            notifyObservers()
            if (throwable != null) {
                postError(throwable.message)
            } else {
                postError("Unknown error")
            }
        }
    }

    private fun onDisplayClosed() {
        updateReadyState()
        notifyObservers()
    }
}
