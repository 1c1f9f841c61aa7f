/*
 * Publishes display outcomes as AdDisplayRequest events on a private event stream. Callers
 * subscribe to that stream through addDisplayListener, giving an executor with each listener.
 * Before sending, the placement is resolved so that each event carries one.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import java.util.concurrent.ScheduledExecutorService

class DisplayResultReporter(
    private val mediationConfig: MediationConfig,
    private val placementsHandler: PlacementsHandler
) {
    private val displayEvents: EventStream<AdConfig2> = EventStream.create()

    fun publishDisplayResult(
        displayResult: DisplayResult,
        mediationRequest: MediationRequest,
        placementRequestResult: PlacementRequestResult?,
        placement: Placement?
    ) {
        // With no placement given, it is looked up by the request's placement id, but only once
        // the mediation config has loaded. Before that, DUMMY_PLACEMENT is used instead.
        val resolvedPlacement = placement ?: with(mediationRequest.placementId) {
            if (mediationConfig.isLoaded)
                placementsHandler.getPlacementForId(this)
            else
                Placement.DUMMY_PLACEMENT
        }

        displayEvents.sendEvent(
            AdDisplayRequest(
            displayResult = displayResult,
            mediationRequest = mediationRequest,
            placementRequestResult = placementRequestResult,
            placement = resolvedPlacement
        ))
    }

    /**
     * Registers the listener on the display stream together with the executor that is passed with
     * it.
     */
    fun addDisplayListener(listener: EventStream.EventListener<AdConfig2>, executor: ScheduledExecutorService) {
        displayEvents.addListener(listener, executor)
    }
}
