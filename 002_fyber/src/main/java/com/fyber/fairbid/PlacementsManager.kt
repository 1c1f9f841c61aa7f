/*
 * Keeps a display-ready list of placements, rebuilt from placement change events, and posts a
 * ready message to the main-thread event bus. It starts with empty lists and subscribes to
 * placement events on the shared executor. Each complete event turns every placement and ad unit
 * into AdUnit and AdUnitInfo entries, groups network instances by type and adds a marketplace
 * entry. The first complete event snapshots all adapters and completes placementsReady, and later
 * events post the ready message directly. A single lazily built instance is shared through
 * getInstance.
 */
package com.fyber.fairbid

import android.os.Handler
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.DeviceInfo
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import java.util.concurrent.ScheduledThreadPoolExecutor

class PlacementsManager {

    private var placements: List<AdUnit>
    private var adapters: List<NetworkAdapter>
    private val adapterPool: AdapterPool
    private val mainThreadHandler: Handler
    private val executor: ScheduledThreadPoolExecutor
    /**
     * This future is completed once, by the first complete placement event, and it gates
     * runWhenPlacementsReady.
     */
    private val placementsReady = SettableFuture.create<Void>()

    init {
        val placements = emptyList<AdUnit>()
        val adapters = emptyList<NetworkAdapter>()
        this.placements = placements
        this.adapters = adapters
        val placementsHandler = DeviceInfo.placementsHandler
        adapterPool = DeviceInfo.adapterPool
        mainThreadHandler = EventBus.eventBusMainThread
        executor = DeviceInfo.executor
        // Placement events are delivered on the shared executor, so rebuilding runs off the main
        // thread.
        placementsHandler.addPlacementsListener(executor) { event ->
            onPlacementChanged(event)
        }
    }

    private fun onPlacementChanged(event: IPlacementsHandler.PlacementChangeEvent) {
        // we won't process the event if placements list is not full
        if (!event.allVariants) {
            return
        }

        // Each complete event rebuilds the whole list; entries from earlier events are not merged
        // in.
        this.placements = event.placements.values.map { placement ->
            AdUnit(
                name = placement.name,
                placementId = placement.id,
                type = placement.adType,
                adUnits = placement.adUnits.map { adUnit ->
                    val networks = adUnit.networks.map {
                        Logger.debug("trying to get adapter for instance with network name: ${it.name}")
                        // The adapter lookup by network name runs under the pool's lock. A missing
                        // adapter or icon falls back to the warning drawable.
                        val iconResource = synchronized(adapterPool) {
                            adapterPool[it.name, true]
                        }?.iconResource ?: R.drawable.fb_ic_warning
                        NetworkInstanceInfo(
                            instanceId = it.instanceId,
                            networkName = it.name,
                            networkDrawable = iconResource,
                            networkVersion = it.networkVersion,
                            revenue = it.revenue,
                            ecpm = it.ecpm,
                            status = if (it.isRequestable()) NetworkInstanceStatus.IDLE else NetworkInstanceStatus.NOT_REQUESTED,
                            // maps the instance's demand source to the network type shown for it
                            networkType = when (it.demandSource.ordinal) {
                                // This relies on the demand source enum's declaration order; for
                                // example, ordinal 2 gives MARKETPLACE. Reordering that enum
                                // changes the mapping, and an ordinal above 3 throws and aborts
                                // the rebuild for this event.
                                0 -> NetworkType.TRADITIONAL
                                1 -> NetworkType.PROGRAMMATIC
                                2 -> NetworkType.MARKETPLACE
                                3 -> NetworkType.NON_TRADITIONAL
                                else -> throw NoWhenBranchMatchedException()
                            }
                        )
                    }.groupBy { it.networkType }
                    // Absent groups become empty lists, and instances typed MARKETPLACE go into
                    // none of the three lists. Every ad unit gets one marketplace entry appended
                    // to programmaticNetworks, with the placement name as its instance id and zero
                    // version, revenue and eCPM.
                    AdUnitInfo(
                        adUnitId = adUnit.id,
                        adUnitName = adUnit.name,
                        traditionalNetworks = networks[NetworkType.TRADITIONAL] ?: emptyList(),
                        programmaticNetworks = (networks[NetworkType.PROGRAMMATIC] ?: emptyList()) +
                            NetworkInstanceInfo(
                                instanceId = placement.name,
                                networkName = Network.FYBERMARKETPLACE.canonicalName,
                                networkDrawable = R.drawable.fb_dt_turbine,
                                networkVersion = 0.0,
                                revenue = 0.0,
                                ecpm = 0.0,
                                status = NetworkInstanceStatus.IDLE,
                                networkType = NetworkType.MARKETPLACE
                            ),
                        pmnNetworks = networks[NetworkType.NON_TRADITIONAL] ?: emptyList()
                    )
                },
                isMRecShown = placement.isMrec
            )
        }

        // Once ready, each later complete event posts the ready message again; the adapter
        // snapshot is taken only the first time.
        if (placementsReady.isDone) {
            runWhenPlacementsReady()
        } else {
            // The adapters are assigned before the future completes, so runnables queued on it run
            // after the snapshot exists.
            this.adapters = adapterPool.all
            placementsReady.set(null)
        }
    }

    private fun onPlacementsReady() {
        // 2 is the placements ready event
        mainThreadHandler.sendMessage(
                mainThreadHandler.obtainMessage(2)
        )
    }

    fun runWhenPlacementsReady() {
        val configReadyRunnable = Runnable { onPlacementsReady() }
        // If no complete event has arrived yet, the post is deferred until placementsReady is set
        // and then runs on the executor.
        if (placementsReady.isDone) {
            configReadyRunnable.run()
        } else {
            placementsReady.addListener(configReadyRunnable, executor)
        }
    }

    /**
     * Returns null for a null name, before any complete event has filled the list, or when no name
     * matches; with duplicate names the first match wins.
     */
    fun findPlacement(placementName: String?): AdUnit? =
        if (placementName == null) null else placements.find { it.name == placementName }

    companion object {
        /**
         * Built on the first getInstance call; constructing it subscribes to placement events.
         */
        private val instance by lazy {
            PlacementsManager()
        }

        @JvmStatic
        @Synchronized
        fun getInstance(): PlacementsManager {
            return instance
        }
    }
}
