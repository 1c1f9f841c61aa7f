/*
 * Drives a test-suite fetch and display for one placement and keeps the inherited availability
 * state in step with them. startFetch marks a fetch pending and hands the request to the
 * availability checker. handleFetchResult then clears the flag, records fill or failure, and posts
 * one fetch-status event. displayAd shows the ad and attaches listeners that refresh availability
 * and post error messages.
 */
package com.fyber.fairbid

import android.os.Message
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.sdk.testsuite.bus.EventBus

internal class AdFetchController(
    placement: PlacementMetadata,
    availabilityChecker: TestSuiteNetworkController
) : AdAvailabilityNotifier(placement, availabilityChecker) {

    /**
     * Runs as the fetch future's listener. A null result and a failure with no detail are both
     * treated as UNKNOWN and post ADAPTER_ERROR. NO_FILL posts only its status and the bus
     * message, while every other error also posts the failure.
     */
    private fun handleFetchResult(fetchResult: FetchResult?, throwable: Throwable?) {
        fetchPending = false
        if (fetchResult != null) {
            if (fetchResult.isSuccess) {
                isAvailable = true
                postAdEvent(AdStatus.FetchStatus.FILL, placementData)
            } else {
                refreshAvailability()
                fetchResult.fetchFailure?.let { fetchFailure ->
                    when (fetchFailure.errorType) {
                        RequestFailure.NO_FILL -> {
                            // Post the instance id to the main thread event bus
                            Message.obtain(EventBus.eventBusMainThread, 10).also {
                                it.obj = placementData.instanceId
                                it.sendToTarget()
                            }

                            postAdEvent(AdStatus.FetchStatus.NO_FILL, placementData)
                        }
                        else -> {
                            postFetchFailed(fetchFailure)
                            postAdEvent(AdStatus.FetchStatus.ADAPTER_ERROR, placementData)
                        }
                    }
                } ?: run {
                    postFetchFailed(FetchFailure.UNKNOWN)
                    postAdEvent(AdStatus.FetchStatus.ADAPTER_ERROR, placementData)
                }
            }
        } else {
            refreshAvailability()
            postFetchFailed(FetchFailure.UNKNOWN)
            postAdEvent(AdStatus.FetchStatus.ADAPTER_ERROR, placementData)
        }
        // Called once after every branch, so observers see fetchPending, isAvailable and the
        // posted status together.
        notifyObservers()
    }

    fun startFetch() {
        // Set and announced before the request goes out, so observers can show the fetch as in
        // progress until handleFetchResult clears it.
        fetchPending = true
        notifyObservers()
        availabilityChecker.fetch(placementData, null)
            .addListener(::handleFetchResult, logger)
    }

    fun displayAd() {
        availabilityChecker.show(placementData).run {
            // Refresh ad availability observers
            closeListener.addListener({
                refreshAvailability()
                notifyObservers()
            }, logger)
            // Logging and refresh ad availability on display errors
            displayEventStream.firstEventFuture.addListener({ result, throwable ->
                if (result != null) {
                    if (!result.isSuccess) {
                        result.error?.run {
                            postErrorMessage(description)
                        } ?: run {
                            postErrorMessage("Unknown error")
                        }
                    }
                } else {
                    refreshAvailability()
                    notifyObservers()

                    // In case of an error use the throwable's message
                    throwable?.run {
                        postErrorMessage(message)
                    } ?: run {
                        postErrorMessage("Unknown error")
                    }
                }
            }, logger)
        }

        // Force availability check
        refreshAvailability()
    }
}
