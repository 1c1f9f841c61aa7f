/*
 * Responds to a cached placement result expiring by dropping the cached placement and cached
 * mediation results, reporting an ad-expiration analytics event, then queueing an
 * AutoRequestRunnable so the placement can be requested again. It acts as an ExpirationListener;
 * cancellation is ignored.
 */
package com.fyber.fairbid.mediation

import com.fyber.fairbid.AutoRequestController
import com.fyber.fairbid.ExpirableObjectWrapper
import com.fyber.fairbid.PlacementRequestResult
import com.fyber.fairbid.SdkEventCode
import com.fyber.fairbid.WaterfallAnalyticsReporter
import com.fyber.fairbid.dispatch
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ExpiredPlacementTask(
    val placementsHandler: PlacementsHandler,
    val placementId: Int,
    val adType: Constants.AdType,
    val mediationManager: MediationManager,
    val requestBuilder: WaterfallAnalyticsReporter,
    val placementRequestResult: PlacementRequestResult,
    val sessionTimer: ExpirableObjectWrapper,
    val activityProvider: ActivityProvider,
    executor: ScheduledThreadPoolExecutor,
    val placementValidator: AutoRequestController) :
    ExpirableObjectWrapper.ExpirationListener {

    /**
     * The same executor runs the follow-up AutoRequestRunnable and is passed into it.
     */
    val executor: ScheduledExecutorService = executor

    override fun onExpired() {
        // Order matters: stale entries are removed before the event is sent and before the
        // re-request is queued, so the re-request never finds the expired result cached.
        placementsHandler.removeCachedPlacement(placementId, adType)
        mediationManager.clearCachedResults(setOf(placementId), adType)

        // report the expiration together with the result's age and the session timeout
        val sessionTimeout = TimeUnit.MILLISECONDS.toMinutes(
            sessionTimer.expirable.sessionTimeout)
        // Age stays in milliseconds while session_timeout is whole minutes; toMinutes truncates,
        // so a 90,000 ms timeout reports 1, and a request at 4,000 checked at 10,000 reports age
        // 6,000.
        val age = requestBuilder.clockHelper.currentTimeMillis - placementRequestResult.requestTimestamp
        val event = requestBuilder.createEvent(
            requestBuilder.eventFactory.forCode(SdkEventCode.AD_EXPIRATION),
            placementRequestResult.adType,
            placementRequestResult.placementId
        )
        WaterfallAnalyticsReporter.applyResult(event, placementRequestResult)
        event.resultDetails = WaterfallAnalyticsReporter.toResultDetails(placementRequestResult.resultInfo)
        event.customParams["age"] = age
        event.customParams["session_timeout"] = sessionTimeout
        // Missing fallback info is reported as false rather than omitted.
        event.customParams["fallback"] = placementRequestResult.fallbackInfo?.isFallback ?: false
        dispatch(requestBuilder.eventSender, event, "event", event, false)

        // A new runnable is built on each expiry, taking the activity provider's pause signal at
        // that moment.
        getTaskForExecutor().let {
            executor.execute(it)
        }
    }

    private fun getTaskForExecutor(): AutoRequestRunnable {
        return AutoRequestRunnable(executor,
            placementValidator,
            adType,
            placementId,
            mediationManager,
            placementRequestResult,
            activityProvider.pauseSignal)
    }

    override fun onCancelled() {}
}
