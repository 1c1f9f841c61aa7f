/*
 * Publishes display results to registered listeners as DisplayAdRequest events, each listener
 * receiving them on the executor it was added with. Callers pass the placement when they have it;
 * otherwise the dispatcher resolves one before sending.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import java.util.concurrent.ScheduledThreadPoolExecutor

class PlacementEventDispatcher(
    private val mediationConfig: MediationConfig,
    private val placementsHandler: PlacementsHandler,
) {
    val eventStream: EventStream<AdEvent> = EventStream.create()

    fun addEventListener(
        listener: EventStream.EventListener<AdEvent>,
        executor: ScheduledThreadPoolExecutor
    ) {
        eventStream.addListener(listener, executor)
    }

    fun send(
        mediationRequest: MediationRequest,
        displayResult: DisplayResult,
        placement: Placement?,
        placementRequestResult: PlacementRequestResult?
    ) {
        // A supplied placement is used as is. Without one, a loaded config is searched by the
        // request's placement id, and before the config loads the dummy placement stands in.
        val fetchedPlacement: Placement = placement
            ?: if (mediationConfig.isLoaded) {
                placementsHandler.getPlacementForId(mediationRequest.placementId)
            } else {
                Placement.DUMMY_PLACEMENT
            }

        eventStream.sendEvent(
            DisplayAdRequest(
                mediationRequest,
                displayResult,
                fetchedPlacement,
                placementRequestResult
            )
        )
    }
}
