/*
 * Reports that the offer wall has closed. Registered as activity lifecycle callbacks, it waits for
 * an OfferWallActivity to be destroyed, then completes a future and unregisters itself. The
 * future's listener posts a task to the offer wall events executor. That task sends an
 * OFFER_WALL_CLOSE event carrying the request, the placement and a latency, then calls the
 * publisher listener's onClose.
 */
package com.fyber.fairbid

import android.app.Activity
import com.fyber.ads.ofw.OfferWallActivity
import com.fyber.fairbid.common.concurrency.FutureBinder
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.AnalyticsRegistry
import com.fyber.fairbid.internal.ContextReference

internal class OfferWallCloseListener(
    private val placementId: String?,
    private val ofwCallbackDispatcher: OfferWallShowListener,
    private val activityProvider: ContextReference,
    private val requestId: String
) : AbstractCallbackListener() {

    /**
     * Only onActivityDestroyed sets this future, and its listener from init drives the close
     * notification.
     */
    private val closedFuture = SettableFuture.create<Boolean>()

    init {
        // Report the close once the offer wall activity has been destroyed
        FutureBinder.addListener(closedFuture, AnalyticsRegistry.getExecutorService()) { scheduleCloseNotification() }
    }

    private fun scheduleCloseNotification() {
        AnalyticsRegistry.getOfferWallEventsExecutor().post {
            val sdkEventReporter = ofwCallbackDispatcher.analyticsReporter as SdkEventReporter
            // Latency is the time since the show, for example shown at 1,000 ms and closed at
            // 6,500 ms gives 5,500.
            val latency =
                sdkEventReporter.clockHelper.currentTimeMillis - ofwCallbackDispatcher.showStartTimeMillis
            val event = sdkEventReporter.eventFactory.createEvent(EventType.OFFER_WALL_CLOSE)
            event.requestInfo = OfferWallEventDetails(requestId, placementId)
            event.customParams["latency"] = latency
            EventSendingUtils.sendEvent(sdkEventReporter.blockingEventSender, event, "event", event, false)
            // onClose runs after the event has been handed to the sender, on the same executor
            // task.
            ofwCallbackDispatcher.listener.get().onClose(placementId)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Only the OfferWallActivity, matched by canonical name, counts. Other activities being
        // destroyed are ignored.
        if (activity::class.java.canonicalName == OfferWallActivity::class.java.canonicalName) {
            closedFuture.set(true)
            // Unregistering stops later callbacks. If application is null, the listener stays
            // registered.
            activityProvider.application?.unregisterActivityLifecycleCallbacks(this)
        }
    }

}
