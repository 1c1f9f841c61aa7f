/*
 * Builds the test-suite view of placements from mediation placement updates, and tells the main
 * thread when that view changes. The constructor reads shared SDK components. If the mediation
 * config is already loaded, it snapshots the adapter pool and completes loadedFuture at once. It
 * then registers handlePlacementChange to run on the shared executor. Each handled change rebuilds
 * placementList, and dispatchUpdate only sends once loadedFuture is complete, queuing the send
 * otherwise.
 */
package com.fyber.fairbid

import android.os.Handler
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import java.util.concurrent.ScheduledThreadPoolExecutor
import kotlin.NoWhenBranchMatchedException

class PlacementsRepository {

    private val adapterPool: AdapterPool
    private val mainHandler: Handler
    private val executor: ScheduledThreadPoolExecutor

    var adapters: List<NetworkAdapter>

    /**
     * Completes either in the constructor or on the first handled placement change, and is never
     * reset, so after that every update is sent immediately.
     */
    private val loadedFuture: SettableFuture<Any>

    var placementList: List<TestSuitePlacement>
        private set

    init {
        val placementsHandler: IPlacementsHandler = FairBidInternal.components.placementsHandler.value
        adapterPool = FairBidInternal.getAdapterPool()
        mainHandler = EventBus.eventBusMainThread
        executor = FairBidInternal.getExecutorService()
        val mediationConfig = FairBidInternal.getMediationConfig()
        adapters = emptyList()
        loadedFuture = SettableFuture.create()
        placementList = emptyList()

        // When the config is not loaded yet, the future stays open, so dispatchUpdate calls made
        // before the first handled placement change are held back until that change arrives.
        if (mediationConfig.isLoaded) {
            synchronized(this.adapterPool) {
                adapters = ArrayList(this.adapterPool.adapterMap.values)
            }
            loadedFuture.set(null)
        } else {
            Logger.debug("PlacementsRepository - mediationConfig not found or not loaded!")
        }

        // The listener runs on executor, so handlePlacementChange and any update it triggers
        // execute off the main thread.
        placementsHandler.addPlacementsListener(
            executor
        ) { placementChangeEvent -> handlePlacementChange(placementChangeEvent) }
    }

    private fun handlePlacementChange(placementChangeEvent: IPlacementsHandler.PlacementChangeEvent) {
        // Events where getAllVariants() is false are ignored entirely, leaving placementList and
        // loadedFuture untouched.
        if (placementChangeEvent.getAllVariants()) {
            val placements = placementChangeEvent.placements
            val testSuitePlacements = ArrayList<TestSuitePlacement>()
            for (placement in placements.values) {
                val psAdUnits = ArrayList<TestSuiteAdUnit>()
                for (adUnit in placement.adUnits) {
                    val traditionalInstances: List<TestSuiteNetworkInstance>
                    val fairbidMarketplaceInstances: List<TestSuiteNetworkInstance>
                    val headerBiddingInstances: List<TestSuiteNetworkInstance>

                    val networkInstances = adUnit.networkModels
                    val testSuiteNetworkInstances: MutableList<TestSuiteNetworkInstance> = ArrayList()
                    for (networkModel in networkInstances) {
                        Logger.debug(
                            "trying to get adapter for instance with network name: " +
                                    networkModel.name
                        )
                        // Uses the same lock as the constructor's copy; a network with no adapter
                        // gets the warning icon instead of failing.
                        val networkAdapter: NetworkAdapter? = synchronized(adapterPool) {
                            adapterPool.getAdapter(networkModel.name, true)
                        }
                        val iconResource = networkAdapter?.getIconResource() ?: R.drawable.fb_ic_warning
                        testSuiteNetworkInstances.add(
                            TestSuiteNetworkInstance(
                                networkModel.instanceId,
                                networkModel.name,
                                iconResource,
                                networkModel.ecpm,
                                networkModel.fillRate,
                                networkModel.bidRate,
                                if (networkModel.isRequestable())
                                    InstanceStatus.IDLE
                                else
                                    InstanceStatus.NOT_REQUESTED,
                                // network model types are mapped by their declaration order
                                when (networkModel.placementsType.ordinal) {
                                    // Ordinals 0 to 3 map to the four instance types; any higher
                                    // ordinal throws and ends the whole rebuild.
                                    0 -> InstanceType.TRADITIONAL
                                    1 -> InstanceType.PROGRAMMATIC
                                    2 -> InstanceType.MARKETPLACE
                                    3 -> InstanceType.NON_TRADITIONAL
                                    else -> throw NoWhenBranchMatchedException()
                                }
                            )
                        )
                    }
                    // Example: instances typed TRADITIONAL, PROGRAMMATIC, TRADITIONAL give a
                    // traditional list of two and a programmatic list of one; types with no
                    // instances become empty lists.
                    val sliceInstances = testSuiteNetworkInstances.groupBy { it.instanceType }
                    traditionalInstances =
                        sliceInstances[InstanceType.TRADITIONAL] ?: emptyList()
                    headerBiddingInstances =
                        sliceInstances[InstanceType.PROGRAMMATIC] ?: emptyList()

                    // Programmatic instances followed by one synthetic marketplace entry named
                    // after the placement, with zero metrics and IDLE status, so the example above
                    // yields two entries; instances mapped to MARKETPLACE from the models are not
                    // added here.
                    fairbidMarketplaceInstances =
                        headerBiddingInstances +
                            TestSuiteNetworkInstance(
                                id = placement.name,
                                networkName = Network.FYBERMARKETPLACE.canonicalName,
                                networkIcon = R.drawable.fb_dt_turbine,
                                price = 0.0,
                                manualECpm = 0.0,
                                autoECpm = 0.0,
                                requestStatus = InstanceStatus.IDLE,
                                instanceType = InstanceType.MARKETPLACE
                            )
                    psAdUnits.add(
                        TestSuiteAdUnit(
                            adUnit.id,
                            adUnit.name,
                            traditionalInstances,
                            fairbidMarketplaceInstances,
                            nonTraditionalInstances = sliceInstances[InstanceType.NON_TRADITIONAL] ?: emptyList()
                        )
                    )
                }
                testSuitePlacements.add(
                    TestSuitePlacement(
                        placement.name,
                        placement.id,
                        placement.adType,
                        psAdUnits,
                        placement.isMrec
                    )
                )
            }
            // Assigned before the notify or completion step, so anything woken by either already
            // sees the new list.
            placementList = testSuitePlacements

            // The first handled change finds the future open, takes fresh adapters from the pool
            // and completes it, which also runs every send queued by dispatchUpdate; later changes
            // just notify.
            if (loadedFuture.isDone) {
                dispatchUpdate()
            } else {
                adapters = adapterPool.newInstance()
                loadedFuture.set(null)
            }
        }
    }

    private fun sendUpdateMessage() {
        val message = mainHandler.obtainMessage(2)
        mainHandler.sendMessage(message)
    }

    /**
     * Linear scan returning the first placement whose name is exactly equal; a null name or no
     * match gives null.
     */
    fun getPlacementByName(placement: String?): TestSuitePlacement? {
        if (placement != null) {
            for (placementInfo in placementList) {
                if (placementInfo.name == placement) {
                    return placementInfo
                }
            }
        }

        return null
    }

    /**
     * When loaded, sends at once on the caller's thread; otherwise it sends on executor when
     * loadedFuture completes, and each early call queues one more message.
     */
    fun dispatchUpdate() {
        val runnable = Runnable { this.sendUpdateMessage() }
        if (loadedFuture.isDone) {
            runnable.run()
        } else {
            loadedFuture.addListener(runnable, executor)
        }
    }

    companion object {

        private fun newInstance(): PlacementsRepository = PlacementsRepository()

        /**
         * Kotlin's lazy is synchronized by default, so the constructor, and with it the listener
         * registration, runs once on first access.
         */
        val instance by lazy { newInstance() }
    }
}
