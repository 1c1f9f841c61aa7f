/*
 * Gathers programmatic bidding info for a list of network models in the background and delivers it
 * through a future. fetchProgrammaticNetworks hands the work to the scheduled executor, and
 * fetchAndComplete keeps only adapters that are programmatic and support the request, then waits
 * for all of them to start. collectNetworkInfo then filters the adapters by started state and
 * on-screen constraints, submits one BiddingTokenTimeoutTask for each one left, and waits for all
 * of them. The three methods run in that order, and every blocking wait happens on an executor
 * thread, not the caller's.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.FutureBinder
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.FetchConstraintsWhileOnScreen
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkInfo
import com.fyber.fairbid.mediation.request.MediationRequest
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * runnableSessionRetrieverFactory is read only for the clock helper, analytics reporter and
 * scheduled executor that each bidding token task receives.
 */
internal class ProgrammaticInfoRetriever(
    private val adapterPool: AdapterPool,
    private val scheduledExecutorService: ScheduledThreadPoolExecutor,
    private val onScreenAdTracker: OnScreenAdTracker,
    private val runnableSessionRetrieverFactory: SchedulerContext
) {

    fun fetchProgrammaticNetworks(
        programmaticNetworks: List<NetworkModel>,
        mediationRequest: MediationRequest,
        timestamp: Long
    ): SettableFuture<ArrayList<ProgrammaticNetworkInfo>> {
        val future = SettableFuture.create<ArrayList<ProgrammaticNetworkInfo>>()
        // Running the work on the executor lets the caller get the future back at once, while the
        // blocking get() calls in fetchAndComplete tie up an executor thread instead.
        scheduledExecutorService.execute {
            fetchAndComplete(programmaticNetworks, mediationRequest, future, timestamp)
        }
        return future
    }

    fun fetchAndComplete(
        programmaticNetworks: List<NetworkModel>,
        mediationRequest: MediationRequest,
        future: SettableFuture<ArrayList<ProgrammaticNetworkInfo>>,
        timestamp: Long
    ) {
        val format = mediationRequest.adType

        // Obtain the adapters and wait for them to start
        val adaptersDataWrappers = ArrayList<AdaptersDataWrapper>()
        // A network lands in adaptersDataWrappers only if its adapter is a
        // ProgrammaticNetworkAdapter and supportsProgrammatic returns true. Every other network is
        // logged and dropped, so an empty or fully rejected input leaves an empty list to wait on.
        programmaticNetworks.forEach { networkModel ->
            val network = networkModel.name
            // The pool is locked for the lookup so that callers sharing this adapterPool instance
            // do not use it at the same time.
            val adapter = synchronized(adapterPool) { adapterPool.getAdapter(network, true) }
            // as? yields null both when no adapter comes back and when the adapter is of another
            // type, so both cases take the same not-programmatic branch.
            val dataWrapper = when (val adapterObj = adapter as? ProgrammaticNetworkAdapter) {
                null -> {
                    Logger.format("ProgrammaticInfoRetriever - The network adapter for [%s] is not programmatic", network)
                    null
                }
                else -> {
                    val supportsProgrammatic = adapterObj.supportsProgrammatic(
                        networkModel.instanceId,
                        mediationRequest
                    )
                    if (supportsProgrammatic) {
                        AdaptersDataWrapper(adapterObj, networkModel)
                    } else {
                        Logger.format(
                            "ProgrammaticInfoRetriever - " +
                                    "NetworkModel[%s] is defined as PMN for " +
                                    "%s [%s] and ad type [%s], " +
                                    "but the adapter does not support it!",
                            networkModel.name,
                            adapterObj.instanceNameResource,
                            networkModel.instanceId,
                            format
                        )
                        // An unsupported adapter is reported as not programmatic as well
                        Logger.format(
                            "ProgrammaticInfoRetriever - The network adapter for [%s] is not programmatic",
                            networkModel.name
                        )
                        null
                    }
                }
            }

            dataWrapper?.let { adaptersDataWrappers.add(it) }
        }

        @Suppress("SwallowedException", "TooGenericExceptionCaught")
        try {
            // One start future is requested for each kept adapter, and these are the futures that
            // whenAll waits on next.
            val adapterStartedFutures = adaptersDataWrappers.map { it.programmaticNetworkAdapter }.map {
                it.getTimeoutConstrainedAdapterStartedFuture()
            }
            // Blocks until every start future is done. If the wait throws, the catch below logs it
            // and collectNetworkInfo is skipped.
            FutureBinder.whenAll(adapterStartedFutures, scheduledExecutorService).get()
            future.set(collectNetworkInfo(adaptersDataWrappers, mediationRequest, timestamp))
        } catch (exception: Exception) {
            Logger.debug(
                "ProgrammaticInfoRetriever - " +
                        "Something wrong happened while waiting for the adapters to start"
            )
            future.set(ArrayList())
        }
    }

    /**
     * Builds the result in two phases. It first submits a token task for each eligible adapter,
     * and these tasks run at the same time on the executor. It then waits for all of them and
     * keeps only the results that resolve to ProgrammaticNetworkInfo. An adapter is eligible when
     * its start future reports true and its on-screen constraint allows a request right now.
     */
    fun collectNetworkInfo(
        adaptersDataWrappers: ArrayList<AdaptersDataWrapper>,
        mediationRequest: MediationRequest,
        timestamp: Long
    ): ArrayList<ProgrammaticNetworkInfo> {
        val biddingTokenTimeoutTasks = ArrayList<BiddingTokenTimeoutTask>()
        adaptersDataWrappers.forEach {
            val adapter = it.programmaticNetworkAdapter
            val networkModel = it.networkModel

            // A false start result, a 5 ms timeout and any other exception all count as not
            // started. A timeout is logged with "yet", and any other error is logged with its
            // message.
            val isAdapterStarted = try {
                val startedFuture = adapter.getTimeoutConstrainedAdapterStartedFuture()
                // The 5 ms bound keeps one still-pending start future from holding up the loop
                // over the other adapters.
                val isStarted = startedFuture.get(
                    5L,
                    TimeUnit.MILLISECONDS
                ) as Boolean
                if (!isStarted) {
                    Logger.format(
                        "ProgrammaticInfoRetriever - " +
                                "NetworkModel[%s] is defined as PMN for " +
                                "%s [%s] and ad type [%s], " +
                                "but the adapter is not started!",
                        networkModel.name,
                        adapter.instanceNameResource,
                        networkModel.instanceId,
                        networkModel.adType
                    )
                }
                isStarted
            } catch (e: Exception) {
                val pending = if (FutureBinder.isTimeout(e)) {
                    "yet"
                } else {
                    "- error message ->" + e.message
                }
                Logger.format(
                    "ProgrammaticInfoRetriever - " +
                            "NetworkModel[%s] is defined as PMN " +
                            "for %s [%s] " +
                            "and ad type [%s], but the adapter is not started %s!",
                    networkModel.name,
                    adapter.instanceNameResource,
                    networkModel.instanceId,
                    networkModel.adType,
                    pending
                )
                false
            }

            val biddingTokenTimeoutTask = if (isAdapterStarted) {
                val showingConstraint = adapter.programmaticFetchConstraintsWhileShowing()
                val marketingName = (adapter as NetworkAdapter).marketingName
                // Maps the adapter's constraint to yes or no. NONE always allows the request, and
                // ANY always defers to OnScreenConstraintChecker. The two conditional values allow
                // the request outright outside their named case and defer to the checker
                // otherwise. For example, with FULLSCREEN_ONLY an ad type whose isFullScreenAd() is
                // false gets true, while a full-screen type goes to the checker. The when is exhaustive, so a new enum
                // value needs its own branch.
                val adCanBeShown = when (showingConstraint) {
                    FetchConstraintsWhileOnScreen.NONE -> true
                    FetchConstraintsWhileOnScreen.FULLSCREEN_ONLY -> {
                        if (!networkModel.adType.isFullScreenAd) true
                        else OnScreenChecker.isNotOnScreen(
                            onScreenAdTracker,
                            networkModel.instanceId,
                            networkModel.adType,
                            networkModel.name,
                            marketingName
                        )
                    }
                    FetchConstraintsWhileOnScreen.BANNER_ONLY -> {
                        // Only BANNER is sent to the checker here, and every other ad type is
                        // allowed.
                        if (networkModel.adType != Constants.AdType.BANNER) true
                        else OnScreenChecker.isNotOnScreen(
                            onScreenAdTracker,
                            networkModel.instanceId,
                            networkModel.adType,
                            networkModel.name,
                            marketingName
                        )
                    }
                    FetchConstraintsWhileOnScreen.ANY -> OnScreenChecker.isNotOnScreen(
                        onScreenAdTracker,
                        networkModel.instanceId,
                        networkModel.adType,
                        networkModel.name,
                        marketingName
                    )
                }

                if (!adCanBeShown) {
                    Logger.format(
                        "ProgrammaticInfoRetriever - " +
                                "NetworkModel[%s] is defined as PMN for " +
                                "%s [%s] " +
                                "and ad type [%s], but the adapter does not support " +
                                "requesting while showing!",
                        networkModel.name,
                        adapter.instanceNameResource,
                        networkModel.instanceId,
                        networkModel.adType
                    )
                }

                if (adCanBeShown) {
                    // The task is submitted to scheduledExecutorService as soon as it is built, so
                    // token fetches for all adapters run in parallel while the loop continues. The
                    // task also receives the factory's separate scheduledExecutor.
                    BiddingTokenTimeoutTask(
                        mediationRequest,
                        adapter,
                        networkModel,
                        timestamp,
                        runnableSessionRetrieverFactory.clockHelper,
                        runnableSessionRetrieverFactory.analyticsReporter,
                        runnableSessionRetrieverFactory.scheduledExecutorService
                    ).also(scheduledExecutorService::submit)
                } else {
                    null
                }
            } else {
                null
            }

            // Only non-null tasks are collected, and these are the ones waited on and read below.
            biddingTokenTimeoutTask?.run(biddingTokenTimeoutTasks::add)
        }

        // Blocks until every submitted task completes. whenAll receives the tasks themselves, so
        // each BiddingTokenTimeoutTask is waited on as a future.
        FutureBinder.whenAll(biddingTokenTimeoutTasks, scheduledExecutorService).get()

        return biddingTokenTimeoutTasks.mapNotNullTo(ArrayList()) {
            // A task that throws on get(), or whose result is not a ProgrammaticNetworkInfo,
            // becomes null through runCatching and is dropped. The list therefore holds only
            // successful networks, in the order their tasks were created.
            it.runCatching { get() as ProgrammaticNetworkInfo }.getOrNull()
        }
    }

}
