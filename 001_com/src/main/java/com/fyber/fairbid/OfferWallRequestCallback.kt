/*
 * Receives the outcome of an offer-wall request and turns it into show results for the given
 * session. Request errors are mapped to OfferWallError values and reported through the session.
 * When an intent arrives, a foreground activity is required: the code registers activity
 * callbacks, sends a show-success event with its latency, tells the listener and launches the
 * intent. Without a foreground activity, the show fails with NULL_CONTEXT_REFERENCE, and a
 * not-available answer triggers no callback at all.
 */
package com.fyber.fairbid

import android.content.Intent
import com.fyber.ads.AdFormat
import com.fyber.fairbid.ads.offerwall.OfferWallError
import com.fyber.fairbid.ads.offerwall.OfferWallListener
import com.fyber.requesters.RequestCallback
import com.fyber.requesters.RequestError

/**
 * [RequestCallback] listener to be invoked once there's an [Intent] ready to be used,
 * to be informed whether the offer-wall is not currently present, or if there would been an error creating it.
 */
internal class OfferWallRequestCallback(
    private val session: OfferWallShowListener,
    private val placementId: String?,
    private val showRequest: OfferWallContext
) : RequestCallback {

    override fun onRequestError(error: RequestError) {
        // Any error not listed becomes UNKNOWN_ERROR; an empty request id is reported because no
        // intent exists on this path.
        val offerWallError = when (error) {
            RequestError.DEVICE_NOT_SUPPORTED -> OfferWallError.DEVICE_NOT_SUPPORTED
            RequestError.CONNECTION_ERROR -> OfferWallError.CONNECTION_ERROR
            RequestError.SDK_NOT_STARTED -> OfferWallError.SDK_NOT_STARTED
            RequestError.NULL_CONTEXT_REFERENCE -> OfferWallError.NULL_CONTEXT_REFERENCE
            RequestError.MISSING_TOKEN -> OfferWallError.SECURITY_TOKEN_NOT_PROVIDED
            else -> OfferWallError.UNKNOWN_ERROR
        }
        session.reportShowError(offerWallError, placementId, "")
    }

    override fun onAdNotAvailable(adFormat: AdFormat?) {
        // do nothing
    }

    override fun onAdAvailable(intent: Intent?) {
        // A null intent or a missing extra yields an empty request id, which is then used for
        // callbacks, the event and errors.
        val requestId = intent?.getStringExtra("EXTRA_REQUEST_ID") ?: ""

        val activity = showRequest.activityProvider.getForegroundActivity()

        if (activity != null && intent != null) {
            // Registered before the activity is launched, keyed by placement and request id.
            session.registerActivityCallbacks(showRequest.activityProvider, placementId, requestId)

            // report the show success together with the time elapsed since the show started
            val reporter = session.analyticsReporter as OfferWallAnalyticsReporter
            // Example: a show started at 1000 ms and reached at 1450 ms gives a latency of 450.
            val latency = reporter.clockHelper.getCurrentTimeMillis() - session.showStartTimeMillis
            val event = reporter.eventFactory.createEvent(AnalyticsEventType.OFFER_WALL_SHOW_SUCCESS)
            event.requestInfo = OfferWallEventData(requestId, placementId)
            event.customParams["latency"] = latency
            EventSendingHelper.sendEvent(reporter.blockingEventSender, event, "event", event, false)

            (session.listener.get() as OfferWallListener).apply {
                onShow(placementId)
            }
            // The listener's onShow fires before the offer-wall activity is started.
            activity.startActivity(intent)
        } else {
            session.reportShowError(if (activity == null) OfferWallError.NULL_CONTEXT_REFERENCE else OfferWallError.UNKNOWN_ERROR, placementId, requestId)
        }
    }
}
