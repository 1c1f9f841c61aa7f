/*
 * Chooses an Int placement id to put in a fetch cache key, or null when none applies. Each entry
 * point returns the id only if the adapter involved is a ProgrammaticNetworkAdapter whose
 * supportsMultiplePmnLoadsPerPlacement is true; otherwise it returns null. Adapter lookups in the
 * shared adapterPool run while holding the pool's monitor.
 */
package com.fyber.fairbid.mediation.abstr

import com.fyber.fairbid.cc
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.sdk.placements.Placement

/**
 * Provides the placement id for the fetch cache key.
 */
class FetchCacheKeyPlacementIdProvider(@JvmField val adapterPool: AdapterPool) {

    /**
     * Returns the placement id for PMN load.
     *
     * @return null if multiple PMN loads are not allowed or fetch options is not a PMN load
     */
    fun getPlacementIdForPmnLoad(fetchOptions: FetchOptions, networkAdapter: NetworkAdapter): Int? {
        // All three checks must pass; a PMN load on an adapter with the flag false still yields
        // null.
        if (fetchOptions.isPmnLoad &&
            networkAdapter is ProgrammaticNetworkAdapter && networkAdapter.supportsMultiplePmnLoadsPerPlacement
        ) {
            return fetchOptions.placement.id
        }
        return null
    }

    fun placementIdForSharedInstances(networkModel: NetworkModel, placement: Placement): Int? {
        return placementIdForSharedInstances(networkModel, placement.id)
    }

    fun placementIdForSharedInstances(networkModel: NetworkModel, placementId: Int): Int? {
        if (networkModel.c()) {
            val name = networkModel.name
            // Holding the pool's monitor serializes this lookup with any other code that
            // synchronizes on the same adapterPool object.
            val adapter = synchronized(adapterPool) {
                adapterPool.a(name, true)
            }
            // The safe cast yields null for a missing or non-programmatic adapter, and comparing
            // with true makes that null count as false.
            if ((adapter as? ProgrammaticNetworkAdapter)?.supportsMultiplePmnLoadsPerPlacement == true) {
                return placementId
            }
        }
        return null
    }

    fun placementIdForSharedInstances(networkResult: NetworkResult, placementId: Int): Int? {
        return placementIdForSharedInstances(networkResult.networkModel, placementId)
    }

    fun placementForSharedInstances(instanceMetadata: cc): Int? {
        if (!instanceMetadata.h) {
            return null
        }
        val adapter = synchronized(adapterPool) {
            adapterPool.a(instanceMetadata.a, true)
        }
        if ((adapter as? ProgrammaticNetworkAdapter)?.supportsMultiplePmnLoadsPerPlacement == true) {
            // The result can still be null when d is null.
            return instanceMetadata.d?.id
        }
        return null
    }
}
