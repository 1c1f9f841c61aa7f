/*
 * Drives one test-suite banner placement through fetch and display, keeping the inherited ListItem
 * flags in step with the adapter's asynchronous callbacks. startFetch marks the item as fetching,
 * notifies observers and sends completion to onFetchComplete on ListItem.callbackExecutor.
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
        ListItem(placementData, repository) {

    /**
     * Observers are notified before the request starts so the list can show the fetching state at
     * once; the result arrives later through onFetchComplete.
     */
    fun startFetch() {
        isFetching = true
        notifyObservers()
        adapterAgent.fetchAd(
                placementData, null
        ).addListener({ result: FetchResult?, error: Throwable? -> onFetchComplete(result, error) }, ListItem.callbackExecutor)
    }

    /**
     * A null result, and a failed result without a FetchFailure, both end as ADAPTER_ERROR with
     * FetchFailure.UNKNOWN; a NO_FILL failure is cleared but never given a failure.
     */
    private fun onFetchComplete(result: FetchResult?, error: Throwable?) {
        isFetching = false
        if (result != null) {
            if (result.isSuccess) {
                isFilled = true
                ListItem.updateStatus(FetchStatus.FILL, placementData)
            } else {
                clearState()
                val fetchFailure = result.fetchFailure
                when {
                    fetchFailure != null -> {
                        if (fetchFailure.errorType == RequestFailure.NO_FILL) {
                            // Message 10 on the test suite bus carries the placement that got no fill
                            val eventBusMainThread = EventBus.eventBusMainThread
                            val message = eventBusMainThread.obtainMessage(10)
                            message.obj = placementData.placementId
                            eventBusMainThread.sendMessage(message)
                            ListItem.updateStatus(FetchStatus.NO_FILL, placementData)
                        } else {
                            setFailure(fetchFailure)
                            ListItem.updateStatus(FetchStatus.ADAPTER_ERROR, placementData)
                        }
                    }
                    else -> {
                        setFailure(FetchFailure.UNKNOWN)
                        ListItem.updateStatus(FetchStatus.ADAPTER_ERROR, placementData)
                    }
                }
            }
        } else {
            clearState()
            setFailure(FetchFailure.UNKNOWN)
            ListItem.updateStatus(FetchStatus.ADAPTER_ERROR, placementData)
        }

        // Runs on every path, so observers always see isFetching turned back to false.
        notifyObservers()
    }


    /**
     * clearState runs as soon as both listeners are attached, without waiting for either event.
     */
    fun showAd() {
        val display = adapterAgent.showAd(placementData)
        display.closeListener?.addListener({ onDisplayClosed() }, ListItem.callbackExecutor)

        display.displayEventStream?.firstEventFuture?.addListener(SettableFuture.Listener<DisplayResult> { result, throwable -> onDisplayResult(result, throwable) }, ListItem.callbackExecutor)
        clearState()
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
                    setError(error.description)
                } else {
                    setError("Unknown error")
                }
            }
        } else {
            clearState()
            notifyObservers()
            if (throwable != null) {
                setError(throwable.message)
            } else {
                setError("Unknown error")
            }
        }
    }

    private fun onDisplayClosed() {
        clearState()
        notifyObservers()
    }
}
