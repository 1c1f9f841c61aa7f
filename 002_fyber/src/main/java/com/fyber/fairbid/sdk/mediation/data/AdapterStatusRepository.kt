/*
 * Builds a status entry for each usable mediation network adapter once the adapter pool has
 * loaded, then posts those entries to the main-thread handler. The init block listens on the
 * pool's future, and the callback runs on the executor. There, createStatusList turns the adapters
 * into sorted AdapterStatus entries. These are stored, wrapped in RelevantNetworks and posted as
 * messages 6 and 1. The ready future is set after a load attempt whether or not it succeeded, and
 * publishCurrentState waits on it before posting the current state again.
 */
package com.fyber.fairbid.sdk.mediation.data

import android.content.pm.PackageManager
import android.os.Handler
import com.fyber.fairbid.AdapterStatus
import com.fyber.fairbid.AdapterStatusProvider
import com.fyber.fairbid.BiddingNetworkAdapter
import com.fyber.fairbid.BiddingNetworkGroups
import com.fyber.fairbid.RelevantNetworks
import com.fyber.fairbid.ReflectionUtils
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.DeviceInfo
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import java.util.Collections
import java.util.LinkedList
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledThreadPoolExecutor

class AdapterStatusRepository : AdapterStatusProvider {

    /**
     * Stays null until a successful load, and is then built from a LinkedList snapshot of
     * adapters, so later additions to adapters do not change it.
     */
    override var mediationAnalysis: RelevantNetworks? = null
        private set

    /**
     * Completed with null only by handleStatusesLoaded, on both the success and the failure path;
     * it gates publishCurrentState.
     */
    override val ready: SettableFuture<Void?> = SettableFuture.create<Void?>()

    private val executor: ScheduledThreadPoolExecutor = DeviceInfo.scheduledExecutor()

    private val mainThreadHandler: Handler = EventBus.eventBusMainThread

    /**
     * CopyOnWriteArrayList lets forName iterate on any thread while the executor thread appends to
     * it.
     */
    private val adapters: MutableList<AdapterStatus> = CopyOnWriteArrayList()


    init {
        DeviceInfo
            .adapterPool()
            .adaptersFuture()
            .addListener(
                { statuses, error ->
                    handleStatusesLoaded(statuses, error)
                },
                executor
            )
    }

    /**
     * Returns null before loading has finished or when no entry has exactly this name, since the
     * match is case-sensitive; if two entries share a name, the first in sorted order wins.
     */
    override fun forName(name: String): AdapterStatus? = adapters.find { it.name == name }

    override fun publishCurrentState() {
        // If ready is already done, the messages are posted synchronously on the caller's thread;
        // otherwise they are queued on the executor, so an early call still publishes once loading
        // ends.
        Runnable { onStatusesUpdated() }
            .also { completionListener ->
                if (ready.isDone) {
                    completionListener.run()
                } else {
                    ready.addListener(completionListener, executor)
                }
            }
    }

    private fun handleStatusesLoaded(statuses: MutableList<NetworkAdapter>?, error: Throwable?) {
        // On a failed load, statuses is null and ready is set with no adapters loaded, so
        // listeners queued by publishCurrentState still run.
        if (statuses != null) {
            adapters.addAll(createStatusList(statuses))
            // Here message 6 goes out before the list message, while onStatusesUpdated sends the
            // list message first and 6 after it.
            mainThreadHandler.sendEmptyMessage(6)

            this.mediationAnalysis = RelevantNetworks(LinkedList<AdapterStatus>(adapters))

            val mediationAnalysis = mediationAnalysis

            if (mediationAnalysis != null) {
                // 1 is the adapter status list event
                mainThreadHandler
                    .obtainMessage(
                        1,
                        Collections.unmodifiableList(mediationAnalysis.networks)
                    )
                    .also(mainThreadHandler::sendMessage)
            } else {
                Logger.warn("AdapterStatusRepository - Unable to notify about updated statuses: mediation analysis is null")
            }

            // Set only after the messages are queued, so any publishCurrentState listener waiting
            // on ready runs after this first publication.
            ready.set(null)
        } else {
            ready.set(null)
        }
    }

    /**
     * Resends the current analysis; after a failed load it only logs a warning, but it still sends
     * message 6.
     */
    private fun onStatusesUpdated() {
        val mediationAnalysis = mediationAnalysis

        if (mediationAnalysis != null) {
            mainThreadHandler
                .obtainMessage(
                    1,
                    Collections.unmodifiableList(mediationAnalysis.networks)
                )
                .also(mainThreadHandler::sendMessage)
        } else {
            Logger.warn("AdapterStatusRepository - Unable to notify about updated statuses: mediation analysis is null")
        }

        mainThreadHandler.sendEmptyMessage(6)
    }

    private fun createStatusList(adapters: MutableList<NetworkAdapter>): List<AdapterStatus> {
        val statuses = mutableListOf<AdapterStatus>()

        // filter out adapters which: 1) are neither on board nor configured and
        // 2) are FairBid Marketplace adapters.
        val compatibleAdapters = adapters.filterNot {
            // || binds looser than &&, so the Marketplace adapter is always dropped. Any other
            // adapter is dropped only when it is both off board and unconfigured; one that is off
            // board but configured is kept.
            it.canonicalName == Network.FYBERMARKETPLACE.canonicalName ||
                    !it.isOnBoard &&
                    it.configuration == null
        }

        val admobOrGamNetworks = setOf(Network.ADMOB, Network.GAM)
        val admobOrGamAdapters = compatibleAdapters.filter { it.network in admobOrGamNetworks }

        // True only when exactly one AdMob/GAM adapter is on board without configuration. If both
        // are, the size is 2 and the result is false.
        val admobOrGamMissing =
            admobOrGamAdapters.filter { it.isOnBoard && it.configuration == null }.size == 1

        val context = DeviceInfo.environment.contextReference().applicationContext

        // An empty list still lets handleStatusesLoaded build an empty RelevantNetworks, publish
        // it and set ready.
        if (context == null) {
            Logger.warn("Trying to update the MediationInfo with a null context. Unable to proceed.")
            return emptyList()
        }

        for (networkAdapter in compatibleAdapters) {
            val packageManager = context.packageManager
            val packageName = context.packageName

            val missingPermissions = mutableListOf<String>()
            for (permission in networkAdapter.permissions) {
                // Only PERMISSION_DENIED counts as missing; each such permission is logged and
                // collected for this adapter.
                if (packageManager.checkPermission(permission, packageName) == PackageManager.PERMISSION_DENIED) {

                    Logger.warn("Permission $permission is missing from your manifest and is required for ${networkAdapter.marketingName}")

                    missingPermissions.add(permission)
                }
            }

            val missingActivities = mutableListOf<String>()
            for (activity in networkAdapter.activities) {
                if (!Utils.activityExistsInPackage(context, activity)) {
                    missingActivities.add(activity)
                }
            }

            val hasConfiguration = networkAdapter.configuration != null

            // Credential details are listed only for configured adapters; unconfigured ones get an
            // empty list.
            val credentialsInfo = if (hasConfiguration) networkAdapter.credentialsInfo else listOf()

            // A missing version match flag counts as a match
            val versionMatches =
                (ReflectionUtils.getStaticFieldValue(
                    "com.fyber.fairbid.InjectionStatus",
                    "${networkAdapter.canonicalName}VersionMatch"
                ) as Boolean?
                    ?: true)

            statuses.add(
                AdapterStatus(
                    networkAdapter.isOnBoard,
                    networkAdapter.iconResource,
                    networkAdapter.network,
                    networkAdapter.adapterDisabledReason,
                    networkAdapter.instanceNameResource,
                    networkAdapter.marketingName,
                    { networkAdapter.marketingVersionSafely },
                    hasConfiguration,
                    missingPermissions,
                    missingActivities,
                    networkAdapter.areCredentialsAvailable,
                    credentialsInfo,
                    networkAdapter.hasTestMode,
                    DeviceInfo.environment.deviceUtils().isEmulator,
                    if (networkAdapter.isInitialized) {
                        // An adapter that is not initialized gets a new future, which nothing in
                        // this code ever completes.
                        networkAdapter.adapterStarted
                    } else SettableFuture.create<Void>(),
                    networkAdapter is ProgrammaticNetworkAdapter,
                    when {
                        // The BidMachine group is checked before Amazon, so a name in both groups
                        // maps to 2. BiddingNetworkAdapter and every other adapter both map to 0.
                        BiddingNetworkGroups.bidMachineNetworks.contains(networkAdapter.canonicalName) -> 2
                        BiddingNetworkGroups.amazonNetworks.contains(networkAdapter.canonicalName) -> 1
                        networkAdapter is BiddingNetworkAdapter -> 0
                        else -> 0
                    },
                    networkAdapter.minimumSupportedVersion,
                    {
                        // Wrapped in a lambda, so the version check runs whenever the status reads
                        // it, not when the status is built.
                        networkAdapter.isIntegratedVersionBelowMinimum
                    },
                    networkAdapter.network in admobOrGamNetworks &&
                            admobOrGamMissing,
                    getTestModeSupport@ {
                        // An adapter with no testModeInfo reports test mode as unsupported.
                        networkAdapter.testModeInfo?.second ?: false
                    },
                    !versionMatches
                )
            )
        }

        // Sorting uses lowercase names in the default locale, so the order ignores case; for
        // example, "AdMob" sorts before "applovin".
        statuses.sortWith { status1, status2 ->
            status1.name.lowercase(Locale.getDefault())
                .compareTo(status2.name.lowercase(Locale.getDefault()))
        }
        return statuses
    }

    companion object
}
