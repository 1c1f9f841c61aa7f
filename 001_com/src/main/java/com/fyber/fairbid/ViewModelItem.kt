/*
 * Tracks whether one test-suite placement is ready and tells observers when that changes. It also
 * posts fetch failures, errors and waterfall fetch statuses for the placement to the event bus's
 * main-thread handler. Readiness comes from the network adapter, except that banners always count
 * as ready.
 */
package com.fyber.fairbid

import android.text.TextUtils
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import java.util.Observable
import kotlin.Pair

abstract class ViewModelItem(
    val placementData: AdPlacement,
    val repository: TestSuiteNetworkController
) : Observable() {

    var isReady: Boolean = false
    var isActive: Boolean = false

    /**
     * Runs during construction, so isReady starts from the adapter's answer. No observer has been
     * added yet, so any notification fired here reaches no one.
     */
    init {
        updateReadyState()
    }

    fun updateReadyState() {
        val wasReady = isReady
        isReady = if (placementData.adType === Constants.AdType.BANNER) {
            true
        } else {
            repository.networkAdapter.isReady(
                placementData.adType,
                placementData.instanceId,
                repository.placementIdProvider.placementForSharedInstances(placementData)
            )
        }
        // Observers hear only real flips, e.g. false to true; a repeated true leaves them
        // unnotified.
        if (isReady != wasReady) {
            setChanged()
            super.notifyObservers()
        }
    }

    /**
     * Calling setChanged first makes every explicit call notify, even with no pending change.
     */
    override fun notifyObservers() {
        setChanged()
        super.notifyObservers()
    }

    fun postFetchFailure(fetchFailure: FetchFailure) {
        val mainThread = EventBus.eventBusMainThread
        val message = mainThread.obtainMessage(9)
        message.obj = Pair(placementData.instanceId, fetchFailure)
        mainThread.sendMessage(message)
    }

    fun postError(error: String?) {
        // Null or empty text becomes "Unknown error" before posting.
        val errorMessage = if (TextUtils.isEmpty(error)) "Unknown error" else error
        val mainThread = EventBus.eventBusMainThread
        val message = mainThread.obtainMessage(11)
        message.obj = Pair(placementData.instanceId, errorMessage)
        mainThread.sendMessage(message)
    }

    companion object {
        val handlerExecutor = FairBidInternal.AnalyticsRegistry.handlerExecutor()

        fun postFetchStatus(
            fetchStatusDuringWaterfall: FetchStatus,
            placementData: AdPlacement
        ) {
            // The fetch info and message are built only when something listens for code 16.
            if (EventBus.hasReceivers(16)) {
                val fetchInfo = WaterfallFetchInfo(
                    fetchStatusDuringWaterfall,
                    placementData.adType,
                    placementData.name,
                    placementData.instanceId
                )
                val mainThread = EventBus.eventBusMainThread
                val message = mainThread.obtainMessage(16)
                message.obj = fetchInfo
                mainThread.sendMessage(message)
            }

        }
    }
}
