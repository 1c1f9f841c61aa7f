/*
 * Drives one test-suite banner load for a placement. loadBanner builds the banner options and
 * fetches through availabilityChecker. A successful fetch triggers show, and the first display
 * result decides which fetch status is posted. fetchPending and notifyObservers bracket the whole
 * flow: the flag is set before fetching and cleared on each path that finishes. bannerWrapper
 * holds the shown banner until the next loadBanner or destroyAd, and both destroy it first.
 */
package com.fyber.fairbid

import android.os.Handler
import android.os.Message
import android.view.ViewGroup
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.common.banner.BannerWrapper
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.ServiceLocator
import com.fyber.fairbid.sdk.testsuite.bus.EventBus

class BannerAdAdapter(
    placementData: PlacementMetadata,
    controller: TestSuiteNetworkController
) : AdAvailabilityNotifier(
    placementData,
    controller
) {

    /**
     * Set only by a successful display. It is destroyed on reload and cleared by destroyAd.
     */
    private var bannerWrapper: BannerWrapper? = null

    /**
     * Listener for the fetch future. If both arguments are null, no branch runs, so fetchPending
     * stays true and observers are not notified.
     */
    private fun handleFetchResult(fetchResult: FetchResult?, throwable: Throwable?) {
        when {
            fetchResult != null -> {
                // On success fetchPending is left set, and handleDisplayResult clears it once show
                // reports back.
                if (fetchResult.isSuccess) {
                    // load was good, we should be getting an ad for display
                    availabilityChecker.show(placementData).displayEventStream.firstEventFuture.addListener(
                        ::handleDisplayResult,
                        logger
                    )
                } else {
                    // no ad available
                    fetchPending = false
                    notifyObservers()

                    // A failure with no fetchFailure is reported as FetchFailure.UNKNOWN. A
                    // no-fill goes to the bus instead of through postFetchFailed.
                    fetchResult.fetchFailure?.let { fetchFailure ->
                        if (fetchFailure.errorType == RequestFailure.NO_FILL) {
                            // message 10 on the test suite bus carries the instance id of the unfilled banner
                            val eventBusMainThread: Handler = EventBus.eventBusMainThread
                            val message: Message = eventBusMainThread.obtainMessage(10)
                            message.obj = placementData.instanceId
                            eventBusMainThread.sendMessage(message)
                        } else {
                            postFetchFailed(fetchFailure)
                        }
                    } ?: postFetchFailed(FetchFailure.UNKNOWN)
                }
            }
            throwable != null -> {
                // some crash when fetching
                fetchPending = false
                notifyObservers()
                postFetchFailed(FetchFailure.UNKNOWN)
            }
        }
    }

    /**
     * Runs on the first event of the display stream. Every branch ends by clearing fetchPending
     * and notifying observers.
     */
    private fun handleDisplayResult(displayResult: DisplayResult?, throwable: Throwable?) {
        when {
            displayResult != null -> {
                if (displayResult.isSuccess) {
                    val wrapper = displayResult.bannerWrapper
                    // Kept so the next loadBanner or destroyAd can destroy it.
                    bannerWrapper = wrapper

                    wrapper?.onBannerAttachedToView()

                    postAdEvent(AdStatus.FetchStatus.FILL, placementData)
                } else {
                    // load went ok, but the display failed - tell the client about it
                    postErrorMessage(displayResult.errorMessage)
                    postAdEvent(AdStatus.FetchStatus.NO_FILL, placementData)
                }
            }
            else -> {
                // load went ok, but it crashed when displaying
                postErrorMessage(throwable!!.message)
                postAdEvent(AdStatus.FetchStatus.ADAPTER_ERROR, placementData)
            }
        }
        fetchPending = false
        notifyObservers()
    }

    /**
     * Observers see the pending state before the fetch is issued. The result arrives
     * asynchronously through handleFetchResult.
     */
    fun loadBanner(container: ViewGroup?) {
        // auto-destroy last banner if there is any
        bannerWrapper?.destroyBanner(true)

        fetchPending = true // loading as the feature happens immediately
        notifyObservers()

        val bannerOptions = InternalBannerOptions()
        // MREC placements get the fixed MREC size; every other placement uses SMART, with adaptive
        // sizing turned on.
        val bannerSize =
            if (placementData.placement.isMrec) {
                BannerSize.MREC
            } else {
                BannerSize.SMART
            }

        bannerOptions.apply {
            setBannerSize(bannerSize)

            setAdaptive(true)

            setContainer(container)
        }

        availabilityChecker
            .fetch(placementData, bannerOptions)
            .addListener(::handleFetchResult, logger)
    }

    /**
     * The destroy event is posted only when logEvent is true and a banner was held. The state
     * reset and observer notification below happen even when no banner exists.
     */
    fun destroyAd(logEvent: Boolean) {
        val wrapper = bannerWrapper
        if (wrapper != null) {
            wrapper.destroyBanner(true)

            if (logEvent) {
                val eventService = ServiceLocator.eventService() as EventServiceImpl
                val networkName = availabilityChecker.networkAdapter.canonicalName
                val instanceId = placementData.instanceId
                val event = eventService.eventFactory.createEvent(SdkEventCode.TEST_SUITE_DESTROY_FROM_NETWORK_SCREEN)
                event.details = NetworkDestroyDetails(networkName, instanceId)
                EventDispatch.post(eventService.eventQueue, event, "event", event, false)
            }
        }

        bannerWrapper = null
        isAvailable = false
        fetchPending = false
        notifyObservers()
    }
}
