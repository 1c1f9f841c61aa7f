/*
 * Reports an offer wall show failure and installs activity lifecycle tracking for an offer wall
 * show. registerActivityCallbacks hands this listener to an OfferWallCloseListener registered on
 * the application. reportShowError sends a failure analytics event with the latency since
 * showStartTimeMillis and then notifies the publisher listener held in the shared AtomicReference.
 */
package com.fyber.fairbid

import android.app.Application
import com.fyber.fairbid.ads.offerwall.OfferWallError
import com.fyber.fairbid.ads.offerwall.OfferWallListener
import com.fyber.fairbid.ads.offerwall.ShowOptions
import com.fyber.fairbid.internal.ContextReference
import java.util.concurrent.atomic.AtomicReference

internal class OfferWallShowListener(
    val listener: AtomicReference<OfferWallListener>,
    val analyticsReporter: OfferWallTracker,
    val showStartTimeMillis: Long,
    private val showOptions: ShowOptions
) {

    fun registerActivityCallbacks(
        activityProvider: ContextReference,
        placementId: String?,
        requestId: String,
    ) {
        //lifecycle listener
        val abLifecycleCallbacks: Application.ActivityLifecycleCallbacks? =
            OfferWallCloseListener(placementId, this, activityProvider, requestId)

        // If the context reference has no application, no callbacks are registered.
        activityProvider.application?.apply {
            registerActivityLifecycleCallbacks(abLifecycleCallbacks)
        }
    }

    fun reportShowError(
        error: OfferWallError,
        placementId: String?,
        requestId: String,
    ) {
        // Both this cast and the OfferWallListener cast below throw ClassCastException if other
        // implementations are supplied.
        val reporter = analyticsReporter as OfferWallAnalyticsReporter
        // Latency runs from the moment the show started, for example 1200 at failure minus 1000 at
        // start gives 200.
        val latency = reporter.clockHelper.currentTimeMillis - showStartTimeMillis
        val event = reporter.eventFactory.createEvent(AnalyticsEventType.OFFER_WALL_SHOW_FAILURE)
        event.requestInfo = OfferWallRequestData(requestId, placementId)
        event.params.put("latency", latency)
        event.params.put("ofw_error", error)
        EventSenderHelper.send(reporter.blockingEventSender, event, "event", event, false)
        (listener.get() as OfferWallListener).onShowError(placementId, error)
    }
}
