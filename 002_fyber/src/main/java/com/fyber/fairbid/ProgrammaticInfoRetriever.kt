/*
 * Gathers programmatic bidding info from the adapters behind a list of network models without
 * blocking the caller. retrieveProgrammaticNetworkInfo returns a future at once and runs
 * prepareAdaptersAndAwait on the scheduled executor. That method keeps only the networks whose
 * pooled adapter is programmatic and supports the request, waits on their start futures, and then
 * calls fetchProgrammaticNetworkInfo. The fetch submits one session retriever per started adapter
 * that may also fetch given what is on screen, waits for them all, and keeps the results that are
 * ProgrammaticNetworkInfo. If an Exception occurs while waiting or fetching, the future is set to
 * an empty list.
 */
package com.fyber.fairbid

import androidx.annotation.VisibleForTesting
import com.fyber.fairbid.common.concurrency.ConcurrencyErrors
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.FetchConstraintsWhileOnScreen
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkInfo
import com.fyber.fairbid.mediation.request.MediationRequest
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ProgrammaticInfoRetriever(
    val adapterPool: AdapterPool,
    scheduledExecutorService: ScheduledThreadPoolExecutor,
    val onScreenAdTracker: OnScreenAdTracker,
    runnableSessionRetrieverFactory: RunnableSessionRetriever.Factory
) {

    /**
     * The preparation task and every session retriever are run on this same executor.
     */
    val scheduledExecutorService: ScheduledExecutorService = scheduledExecutorService

    val runnableSessionRetrieverFactory: SessionRetriever.Factory = runnableSessionRetrieverFactory

    fun retrieveProgrammaticNetworkInfo(
        programmaticNetworks: List<NetworkModel>,
        mediationRequest: MediationRequest,
        requestTime: Long
    ): SettableFuture<List<ProgrammaticNetworkInfo>> {
        // The future is returned unset and is completed later from the executor thread by
        // prepareAdaptersAndAwait.
        val future = SettableFuture.create<List<ProgrammaticNetworkInfo>>()
        scheduledExecutorService.execute {
            prepareAdaptersAndAwait(
                programmaticNetworks,
                mediationRequest,
                future,
                requestTime
            )
        }
        return future
    }

    private fun prepareAdaptersAndAwait(
        programmaticNetworks: List<NetworkModel>,
        mediationRequest: MediationRequest,
        future: SettableFuture<List<ProgrammaticNetworkInfo>>,
        requestTime: Long
    ) {
        val adType = mediationRequest.adType

        val adaptersDataWrappers =
            programmaticNetworks.mapNotNullTo(ArrayList<AdaptersDataWrapper>()) {
                // The pool is locked only for the lookup, so concurrent requests do not read it
                // while it is being changed.
                val adapter = synchronized(adapterPool) { adapterPool.getAdapter(it.name, true) }
                val programmaticAdapter = adapter as? ProgrammaticNetworkAdapter
                var dataWrapper: AdaptersDataWrapper? = null

                if (programmaticAdapter != null) {
                    // A network kept here needs both a programmatic adapter and support for this
                    // instance and request. If the adapter rejects the request, both the
                    // unsupported message and the not-programmatic message are logged.
                    if (programmaticAdapter.supportsProgrammatic(it.instanceId, mediationRequest)) {
                        dataWrapper = AdaptersDataWrapper(programmaticAdapter, it)
                    } else {
                        Logger.debug(
                            "ProgrammaticInfoRetriever - NetworkModel[%s] is defined as PMN for %s [%s] and ad type [%s], but the adapter does not support it!",
                            it.name, programmaticAdapter.instanceNameResource, it.instanceId, adType
                        )
                    }

                    if (dataWrapper == null) {
                        Logger.debug(
                            "ProgrammaticInfoRetriever - The network adapter for [%s] is not programmatic",
                            it.name
                        )
                    }
                } else {
                    Logger.debug(
                        "ProgrammaticInfoRetriever - The network adapter for [%s] is not programmatic",
                        it.name
                    )
                }

                // A null wrapper is dropped by mapNotNullTo, so the list holds only usable
                // adapters, in input order.
                dataWrapper
            }

        try {
            // Waits for the start future of every kept adapter before fetching. Any exception here
            // is logged, an empty list is returned, and the fetch is skipped.
            ConcurrencyErrors.allOf(adaptersDataWrappers.map { it.programmaticNetworkAdapter.timeoutConstrainedAdapterStartedFuture }, scheduledExecutorService).get()
            // The fetch runs synchronously on this executor thread, and its list, possibly empty,
            // becomes the value of the future.
            future.set(fetchProgrammaticNetworkInfo(adaptersDataWrappers, mediationRequest, requestTime))
        } catch (e: Exception) {
            Logger.debug("ProgrammaticInfoRetriever - Something wrong happened while waiting for the adapters to start")
            future.set(ArrayList())
        }
    }

    /**
     * Decides whether the adapter may be asked for a bid while an ad could be showing. For
     * example, NEVER_ALLOWED_BANNER with an interstitial returns true at once, while a banner
     * defers to OnScreenChecker.isNotOnScreen. ALLOWED is always true and NEVER_ALLOWED_ALL always
     * consults the checker. A false result is logged.
     */
    fun supportsFetchWhileOnScreen(
        adapter: ProgrammaticNetworkAdapter,
        networkModel: NetworkModel,
        onScreenAdTracker: OnScreenAdTracker
    ): Boolean {
        val fetchConstraintsWhileOnScreen = adapter.programmaticFetchConstraintsWhileShowing()
        val networkName = adapter.marketingName
        val instanceId = networkModel.instanceId
        val adType = networkModel.adType
        val placementId = networkModel.name

        val supported = when (fetchConstraintsWhileOnScreen) {
            FetchConstraintsWhileOnScreen.NEVER_ALLOWED_FULLSCREEN -> {
                if (!adType.isFullScreenAd) {
                    true
                } else {
                    OnScreenChecker.isNotOnScreen(
                        onScreenAdTracker,
                        instanceId,
                        adType,
                        placementId,
                        networkName,
                    )
                }
            }
            FetchConstraintsWhileOnScreen.NEVER_ALLOWED_BANNER -> {
                if (adType != Constants.AdType.BANNER) {
                    true
                } else {
                    OnScreenChecker.isNotOnScreen(
                        onScreenAdTracker,
                        instanceId,
                        adType,
                        placementId,
                        networkName,
                    )
                }
            }
            FetchConstraintsWhileOnScreen.NEVER_ALLOWED_ALL -> {
                OnScreenChecker.isNotOnScreen(
                    onScreenAdTracker,
                    instanceId,
                    adType,
                    placementId,
                    networkName,
                )
            }
            FetchConstraintsWhileOnScreen.ALLOWED -> true
        }

        if (!supported) {
            Logger.debug(
                "ProgrammaticInfoRetriever - NetworkModel[%s] is defined as PMN for %s [%s] and ad type [%s], but the adapter does not support requesting while showing!",
                networkModel.name,
                adapter.instanceNameResource,
                networkModel.instanceId,
                networkModel.adType
            )
        }

        return supported
    }

    @VisibleForTesting
    fun fetchProgrammaticNetworkInfo(
        adaptersDataWrappers: ArrayList<AdaptersDataWrapper>,
        mediationRequest: MediationRequest,
        requestTime: Long
    ): ArrayList<ProgrammaticNetworkInfo> {
        val runnables =
            adaptersDataWrappers.mapNotNull { (adapter, networkModel) ->
                val adapterStartedSuccessfully = try {
                    // A start future that is not finished within 5 ms counts as not started and is
                    // not waited for further.
                    @Suppress("BlockingMethodInNonBlockingContext") val result =
                        adapter.timeoutConstrainedAdapterStartedFuture.get(
                            5, TimeUnit.MILLISECONDS
                        )
                    if (!result) {
                        Logger.debug(
                            "ProgrammaticInfoRetriever - NetworkModel[%s] is defined as PMN for %s [%s] and ad type [%s], but the adapter is not started!",
                            networkModel.name,
                            adapter.instanceNameResource,
                            networkModel.instanceId,
                            networkModel.adType
                        )
                    }
                    result
                } catch (e: Exception) {
                    // A timeout produces the message "...is not started yet!", while any other
                    // exception appends its message. Either way the adapter is skipped.
                    val message = if (ConcurrencyErrors.isTimeoutException(e)) {
                        "yet"
                    } else {
                        "- error message ->${e.message}"
                    }
                    Logger.debug(
                        "ProgrammaticInfoRetriever - NetworkModel[%s] is defined as PMN for %s [%s] and ad type [%s], but the adapter is not started %s!",
                        networkModel.name,
                        adapter.instanceNameResource,
                        networkModel.instanceId,
                        networkModel.adType,
                        message
                    )
                    false
                }

                if (adapterStartedSuccessfully && supportsFetchWhileOnScreen(
                        adapter, networkModel, onScreenAdTracker
                    )
                ) {
                    // The retriever itself, not the Future returned by submit, is kept and later
                    // awaited and read.
                    val retriever = runnableSessionRetrieverFactory.create(mediationRequest, adapter, networkModel, requestTime)
                    scheduledExecutorService.submit(retriever)
                    retriever
                } else null
            }

        // This blocks until every submitted retriever is done. An exception here propagates to
        // prepareAdaptersAndAwait, which then sets an empty list.
        @Suppress("BlockingMethodInNonBlockingContext")
        ConcurrencyErrors.allOf(runnables, scheduledExecutorService).get()
        val programmaticNetworkInfoList = ArrayList<ProgrammaticNetworkInfo>()

        // A retriever that throws, or returns something other than ProgrammaticNetworkInfo, is
        // skipped silently. The kept results follow the order of the wrappers.
        runnables.forEach { retriever ->
            runCatching { retriever.get() as? ProgrammaticNetworkInfo }.getOrNull()?.also { result ->
                programmaticNetworkInfoList.add(result)
            }
        }
        return programmaticNetworkInfoList
    }


    /**
     * As a data class it supports the (adapter, networkModel) destructuring used in
     * fetchProgrammaticNetworkInfo.
     */
    data class AdaptersDataWrapper(
        val programmaticNetworkAdapter: ProgrammaticNetworkAdapter,
        val networkModel: NetworkModel
    )
}
