/*
 * Builds analytics events for one of two SDK modules, FairBid or OfferWall. Each event is stamped
 * with the current time, the type's id and category, device info, a session identifier and whether
 * the app is backgrounded. The base event is wrapped in a QueuedEvent whose other fields are all
 * null.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.common.concurrency.PauseSignal
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.sdk.session.UserSessionManager

class AdEventFactory(
    context: Context,
    private val module: AdSdk,
    private val dataHolder: DataHolder,
    private val clockHelper: Utils.ClockHelper,
    private val fairBidTrackingIDsUtils: FairBidTrackingIDsUtils,
    private val offerWallTrackingIDsUtils: OfferWallTrackingIDsUtils,
    private val userSessionManager: UserSessionManager,
    private val backgroundSignal: BackgroundSignal
) {

    /**
     * Only the application context is kept, so the factory does not hold on to an activity or
     * service context it was given.
     */
    private val appContext = context.applicationContext

    fun create(type: AnalyticsEventType): QueuedEvent = createEvent(type)

    fun createEvent(type: AnalyticsEventType): QueuedEvent {
        val eventId = type.id
        val category = type.weight

        // The when expression covers both modules, and each branch reads the time and the
        // background flag anew, so every event reflects the moment it was created.
        val baseEvent = when (module) {
            AdSdk.FAIRBID -> FairBidEvent(
                eventId,
                clockHelper.getCurrentTimeMillis(),
                category,
                dataHolder,
                fairBidTrackingIDsUtils.getInstallId(),
                DeviceInfo.collect(appContext),
                userSessionManager.currentSession.id,
                (backgroundSignal as PauseSignal).paused.get()
            )
            // The OfferWall branch passes the OfferWall session id in both id slots, where the
            // FairBid branch passes the tracking id and the user session id.
            AdSdk.OFFERWALL -> SessionEventData(
                eventId,
                clockHelper.getCurrentTimeMillis(),
                category,
                dataHolder,
                offerWallTrackingIDsUtils.getSessionId(),
                DeviceInfo.collect(appContext),
                offerWallTrackingIDsUtils.getSessionId(),
                (backgroundSignal as PauseSignal).paused.get()
            )
        }

        // The nine null fields are left for later steps to fill, as the screenshot reporter does
        // with request, network and bid info.
        return QueuedEvent(baseEvent, null, null, null, null, null, null, null, null, null)
    }
}
