/*
 * Decides whether a placement id is returned for fetches on network adapters whose instances may
 * be shared between placements. Each method returns the placement id only when the request, model
 * or banner state opts into sharing and AdapterInstanceSharing also reports the adapter's
 * instances as sharable. In every other case it returns null.
 */
package com.fyber.fairbid.mediation.abstr

import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.AdapterInstanceSharing
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.AdPlacement

class FetchCacheKeyPlacementIdProvider(private val adapterPool: AdapterPool) {
    fun getPlacementIdForPmnLoad(
        fetchOptions: FetchOptions,
        networkAdapter: NetworkAdapter
    ): Int? {
        // Non-PMN loads always get null, whatever the adapter.
        if (!fetchOptions.isPmnLoad) {
            return null
        }

        return if (AdapterInstanceSharing.areInstancesSharable(networkAdapter)) {
            fetchOptions.placement.id
        } else {
            null
        }
    }

    fun placementIdForSharedInstances(networkModel: NetworkModel, placement: Placement): Int? {
        return placementIdForSharedInstances(networkModel, placement.id)
    }

    fun placementIdForSharedInstances(networkModel: NetworkModel, placementId: Int): Int? {
        if (!networkModel.allowsAdapterInstanceSharing()) {
            return null
        }

        // The pool lookup runs under the pool's own monitor, so it is serialized with any other
        // code synchronizing on adapterPool.
        val adapter = synchronized(adapterPool) {
            adapterPool.getNetworkAdapter(networkModel.getName(), true)
        }

        if (!AdapterInstanceSharing.areInstancesSharable(adapter)) {
            return null
        }

        return placementId
    }

    fun placementIdForSharedInstances(networkResult: NetworkResult, placementId: Int): Int? {
        return placementIdForSharedInstances(networkResult.networkModel, placementId)
    }

    /**
     * Same rule for banners: the state's shared-instance flag replaces the model check, and the
     * adapter is looked up by the state's name.
     */
    fun placementForSharedInstances(instanceMetadata: AdPlacement): Int? {
        if (!instanceMetadata.isSharedInstance) {
            return null
        }

        val adapter = synchronized(adapterPool) {
            adapterPool.getNetworkAdapter(instanceMetadata.name, true)
        }

        return if (AdapterInstanceSharing.areInstancesSharable(adapter)) {
            instanceMetadata.placement.id
        } else {
            null
        }
    }
}
