/*
 * Tracks whether one placement's ad is ready and tells java.util.Observable observers, and
 * forwards this instance's events to the test-suite event bus. Readiness is computed at
 * construction and on each refreshAvailability call: banners always count as ready, and other
 * types ask the network adapter. Observers hear from refreshAvailability only when the value
 * flips, but hear from notifyObservers every time. Each post method takes a Message from the event
 * bus's main-thread Handler, sets its numeric code and payload, and sends it.
 */
package com.fyber.fairbid

import android.os.Handler
import android.os.Message
import android.text.TextUtils
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import java.util.Observable

open class AdAvailabilityNotifier(
    private val placementData: PlacementMetadata,
    private val availabilityChecker: TestSuiteNetworkController
) : Observable() {

    /**
     * Only refreshAvailability notifies on a change, so assigning this property directly tells no
     * observer.
     */
    var isAvailable = false

    var fetchPending = false

    init {
        // Runs before any observer can be added, so a ready instance starts as true without anyone
        // being told.
        refreshAvailability()
    }

    fun refreshAvailability() {
        val availableBefore = isAvailable
        // For a banner the adapter is never queried, and the value is true even if nothing is
        // loaded.
        isAvailable = (placementData.type == Constants.AdType.BANNER) || availabilityChecker.networkAdapter.isReady(
            placementData.type, placementData.instanceId
        )

        // Compares with the value before this call: false to true or true to false notifies, and
        // true to true does nothing.
        if (isAvailable != availableBefore) {
            setChanged()
            super.notifyObservers()
        }
    }

    /**
     * Forces setChanged so observers are told even without a change, and final keeps subclasses
     * from dropping that.
     */
    final override fun notifyObservers() {
        setChanged()
        super.notifyObservers()
    }

    // Sends the fetch failure of this instance to the test-suite event bus
    fun postFetchFailed(failure: FetchFailure) {
        val eventBusMainThread: Handler = EventBus.eventBusMainThread
        val busMessage: Message = eventBusMainThread.obtainMessage(9)
        busMessage.obj = Pair(placementData.instanceId, failure)
        eventBusMainThread.sendMessage(busMessage)
    }

    // Sends an error message of this instance to the test-suite event bus
    fun postErrorMessage(errorMessage: String?) {
        // Both null and empty messages become "Unknown error", so the payload text is never blank.
        val message = if (!TextUtils.isEmpty(errorMessage)) errorMessage else "Unknown error"
        val eventBusMainThread: Handler = EventBus.eventBusMainThread
        val busMessage: Message = eventBusMainThread.obtainMessage(11)
        busMessage.obj = Pair(placementData.instanceId, message)
        eventBusMainThread.sendMessage(busMessage)
    }

    companion object {
        @JvmField
        val logger = MainThreadExecutor.create()

        @JvmStatic
        fun postAdEvent(status: AdStatus.FetchStatus, instance: PlacementMetadata) {
            // Skips building the status object when nothing listens for code 16.
            if (EventBus.hasReceivers(16)) {
                val fetchStatus = AdStatus.InstanceFetchStatus(
                    status,
                    instance.type,
                    instance.networkName,
                    instance.instanceId
                )
                val eventBusMainThread: Handler = EventBus.eventBusMainThread
                val busMessage: Message = eventBusMainThread.obtainMessage(16)
                busMessage.obj = fetchStatus
                eventBusMainThread.sendMessage(busMessage)
            }
        }
    }


}
