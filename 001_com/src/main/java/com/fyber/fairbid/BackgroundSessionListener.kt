/*
 * Reacts to app pause signals for mediation. Going to background is recorded in the user session
 * tracker and sends a USER_SESSION_IN_BACKGROUND analytics event carrying the raw user id.
 * Returning to foreground hands the signal to the mediation manager.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.PauseSignal
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.mediation.MediationManager

internal class BackgroundSessionListener(val mediationManager: MediationManager) : PauseListener2 {
    override fun onPause(pauseSignal: PauseSignal) {
        FairBidInternal.getUserSessionTracker().trackBackground()
        val analyticsReporter = FairBidInternal.getAnalyticsReporter()
        // The raw user id is read when the app goes to background, so the event carries the id
        // current at that moment.
        val userId = FairBidInternal.getUser().rawUserId
        val event =
            analyticsReporter.eventFactory.create(AnalyticsEventType.USER_SESSION_IN_BACKGROUND)
                .also { event ->
                    event.params["user_id"] = userId
                }
        SenderUtils.dispatch(
            analyticsReporter.blockingEventSender,
            event,
            "event",
            event,
            true
        )
    }

    override fun onResume(pauseSignal: PauseSignal) {
        with(mediationManager) {
            handleBackgroundSignal(pauseSignal as PauseSignal2)
        }
    }
}
