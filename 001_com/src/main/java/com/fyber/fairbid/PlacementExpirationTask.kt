/*
 * Handles a placement's expiration. It removes the placement from the cached placements, sends
 * invalidated fill events and reports an AD_EXPIRATION analytics event. It then queues a new fetch
 * for the same ad id and type on the executor. Clearing a placement does nothing.
 */
package com.fyber.fairbid

import com.fyber.fairbid.MediationEventReporter.Companion.toNetworkInfo
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.MediationManager
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

internal class PlacementExpirationTask(
    private val placementsHandler: PlacementsHandler,
    private val adId: Int,
    private val adType: Constants.AdType,
    private val mediationManager: MediationManager,
    private val eventReporter: MediationEventReporter,
    private val placementResult: PlacementRequestResult,
    private val placementConfig: AuctionExpirationTimer,
    private val activityProvider: ActivityProvider,
    private val executorService: ScheduledExecutorService,
    private val expirationSignal: AutoRequestController
) : ExpirationListener {

    override fun onExpired() {
        // remove placement from the known cached placements at the expiration point
        placementsHandler.removeCachedPlacement(adId, adType)

        mediationManager.sendInvalidatedFillEvents(setOf(adId), adType)
        // Converting to minutes truncates, so 90,000 ms becomes 1.
        val sessionTimeoutMinutes = TimeUnit.MILLISECONDS.toMinutes(placementConfig.expirable.ttl())

        // report the expiration together with the age of the request result
        val currentTimeMillis = eventReporter.clockHelper.getCurrentTimeMillis()
        // The result must be a WaterfallRequestContext; any other implementation throws
        // ClassCastException here.
        val requestResult = placementResult as WaterfallRequestContext
        // Age is in milliseconds: a request made at 1,000 and expiring at 61,000 gives 60,000.
        val age = currentTimeMillis - requestResult.requestStartTime
        val event = eventReporter.applyAutoRequestFlag(
            eventReporter.eventFactory.create(AnalyticsEventType.AD_EXPIRATION),
            requestResult.placement.adType,
            requestResult.placement.id
        )
        MediationEventReporter.applyRequestResult(event, placementResult)
        event.networkInfo = requestResult.networkResult?.networkModel.toNetworkInfo()
        event.params["age"] = age
        event.params["session_timeout"] = sessionTimeoutMinutes
        // A missing fetchState reports false.
        event.params["fallback"] = requestResult.fetchState?.isFallback ?: false
        eventReporter.eventSender.send(event, false)

        // The refetch runs asynchronously after the event is sent. It gets the activity provider's
        // background signal and the auto-request controller.
        activityProvider.backgroundSignal.also { backgroundSignal ->
            executorService.execute(
                AdTypeFetchRunnable(
                    executorService,
                    expirationSignal,
                    adType,
                    adId,
                    mediationManager,
                    placementResult,
                    backgroundSignal
                )
            )
        }
    }

    override fun onActive() {}

}
