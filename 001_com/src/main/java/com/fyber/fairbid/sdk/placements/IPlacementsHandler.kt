/*
 * What the SDK asks of the placements handler: the current placements and the network models
 * they hold, starting placement requests and reading or dropping their results, and listening to
 * placement changes.
 */
package com.fyber.fairbid.sdk.placements

import com.fyber.fairbid.PlacementRequestResult
import com.fyber.fairbid.RequestStartedListener
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.session.UserSessionTracker
import java.util.concurrent.ExecutorService

interface IPlacementsHandler {
    val placements: Map<Int, Placement>

    fun setPlacements(placements: Map<Int, Placement>, allVariants: Boolean)

    /** The placement with this id, or Placement.DUMMY_PLACEMENT when there is none. */
    fun getPlacementForId(placementId: Int): Placement

    fun getAllNetworkModels(): List<NetworkModel>

    fun getNetworkModelsByName(): Map<String, List<NetworkModel>>

    fun isInstanceProgrammatic(networkModelName: String, instanceId: String): Boolean

    fun getAuditResultImmediately(adType: AdType, placementId: Int): PlacementRequestResult?

    fun removeInvalidatedFills(adType: AdType): Set<Int>

    fun startPlacementRequest(
        placementId: Int,
        adType: AdType,
        mediationRequest: MediationRequest,
        userSessionTracker: UserSessionTracker,
        adapterPool: AdapterPool,
        onRequestStarted: RequestStartedListener
    ): SettableFuture<PlacementRequestResult>

    fun getAuditResultFuture(placementId: Int, adType: AdType): SettableFuture<PlacementRequestResult>?

    fun removeCachedPlacement(placementId: Int, adType: AdType): SettableFuture<PlacementRequestResult>?

    fun addPlacementsListener(executor: ExecutorService, listener: EventStream.EventListener<PlacementChangeEvent>)

    fun removePlacementsListener(listener: EventStream.EventListener<PlacementChangeEvent>)

    /**
     * Sent on every placements update with the new placements; allVariants tells whether the
     * update carries every variant of the configuration.
     */
    class PlacementChangeEvent(val placements: Map<Int, Placement>, private val allVariants: Boolean) {
        fun getAllVariants(): Boolean = allVariants
    }
}
