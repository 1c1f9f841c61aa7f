/*
 * Handles two pause-signal callbacks for the mediation manager. Going to the background records it
 * in the session tracker and dispatches a user-session-in-background event that carries the raw
 * user id. Every signal received through onSignal is forwarded unchanged to handlePauseSignal.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.PauseSignal
import com.fyber.fairbid.mediation.MediationManager

internal class MediationPauseListener(private val mediationManager: MediationManager) :
    PauseSignal.Listener {

    override fun onBackground(pauseSignal: PauseSignal) {
        mediationManager.sessionTracker.trackBackground()

        val reporter = mediationManager.analyticsReporter
        val userId = mediationManager.userInfo.rawUserId
        val event = reporter.eventFactory.createEvent(SdkEventCode.USER_SESSION_IN_BACKGROUND)
        event.customData.put("user_id", userId)
        EventMonitor.dispatch(
                reporter.blockingEventSender,
                event,
                "event",
                event,
                true
        )
    }

    override fun onSignal(pauseSignal: PauseSignal) {
        mediationManager.handlePauseSignal(pauseSignal)
    }
}
