/*
 * Once the adapter pool's future completes, builds a name-sorted list of per-network status
 * records and publishes them to the main-thread event bus. Each record covers missing manifest
 * permissions and activities, configuration, credentials and version checks. The init listener
 * fills the shared status list, wraps a copy in a mediation analysis result, posts messages, and
 * then completes the ready future. publishCurrentState waits on that future, so callers only
 * repost after the first build. Lookups by name read the same list, which stays empty until the
 * adapters arrive.
 */
package com.fyber.fairbid.sdk.mediation.data

import android.content.pm.PackageManager
import com.fyber.fairbid.AdapterStatusRepository2
import com.fyber.fairbid.ExternallyStartedAdapters
import com.fyber.fairbid.InitializationSource
import com.fyber.fairbid.MediationAnalysisResult
import com.fyber.fairbid.NetworkAdapterStatus
import com.fyber.fairbid.ReflectionUtils
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.FairBidInternal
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

internal class AdapterStatusRepository : AdapterStatusRepository2 {

    private val mainHandler = EventBus.eventBusMainThread
    private val executor = FairBidInternal.instance.getScheduledExecutor()

    /**
     * Filled once by the init listener on the executor thread; forName and the analysis snapshot
     * both read from it.
     */
    private val adapterStatuses = CopyOnWriteArrayList<NetworkAdapterStatus>()
    override var mediationAnalysis: MediationAnalysisResult? = null
        private set

    private val readyFuture = SettableFuture.create<Void>()
    override val ready: SettableFuture<Void>
        get() = readyFuture

    init {
        FairBidInternal.instance.getAdapterPool().adaptersFuture.addListener(
            SettableFuture.Listener<List<NetworkAdapter>> { adapters, _ ->
                adapters?.let {
                    // Runs only when the pool delivers a non-null list; a null result leaves the
                    // list empty and the ready future is not completed here.
                    adapterStatuses += buildStatuses(it)
                    mainHandler.sendEmptyMessage(6)
                    // The analysis gets its own LinkedList copy, so later changes to
                    // adapterStatuses do not reach it.
                    mediationAnalysis = MediationAnalysisResult(
                        LinkedList(adapterStatuses)
                    )
                    sendMediationAnalysis()

                    // Completed last, so listeners added by publishCurrentState run only after the
                    // statuses and the analysis exist.
                    readyFuture.set(null)
                }
            },
            executor
        )
    }

    /**
     * Returns null before the statuses are built, or when no status has that network name.
     */
    override fun forName(name: String) = adapterStatuses.firstOrNull { it.networkName == name }

    override fun publishCurrentState() {
        val runnable = Runnable { notifyStatusesUpdated() }
        // Before the first build, the repost is deferred to the executor; afterwards it is posted
        // at once on the calling thread.
        if (ready.isDone) {
            runnable.run()
        } else {
            ready.addListener(runnable, executor)
        }
    }

    private fun notifyStatusesUpdated() {
        sendMediationAnalysis()

        mainHandler.sendEmptyMessage(6)

    }

    private fun sendMediationAnalysis() {
        // Sends the relevant networks as a read-only view; if the analysis is still null, it only
        // logs a warning.
        mediationAnalysis?.let {
            mainHandler.obtainMessage(1).apply {
                obj = Collections.unmodifiableList(it.relevantNetworks)
                mainHandler.sendMessage(this)
            }
        } ?: Logger.warn("AdapterStatusRepository - Unable to notify about updated statuses: mediation analysis is null")
    }

    companion object {

        /**
         * An adapter gets a status only if it is on board or configured, and the Fyber Marketplace
         * adapter is always left out.
         */
        private fun buildStatuses(list: List<NetworkAdapter>): List<NetworkAdapterStatus> {
            val adapterStatuses = mutableListOf<NetworkAdapterStatus>()

            // Get all on-board or configured adapters except for the Fyber Marketplace one
            val filteredList = list.filter {
                it.canonicalName != Network.FYBERMARKETPLACE.canonicalName && (it.isOnBoard() || it.configuration != null)
            }

            // Get AdMob and GAM adapters
            val supportedNetworks = setOf(Network.ADMOB, Network.GAM)

            // true when exactly one of them is on board without a configuration
            val hasSingleUnconfiguredAdapter = filteredList.filter { it.network in supportedNetworks }
                .filter { it.isOnBoard() && it.configuration == null }
                .size == 1

            // Without an application context no checks can run, so the whole result comes back
            // empty instead of partial.
            val context = FairBidInternal.serviceLocator.getContextProvider().applicationContext
            if (context == null) {
                Logger.warn("Trying to update the MediationInfo with a null context. Unable to proceed.")
                return emptyList()
            }

            filteredList.forEach { adapter ->
                // detect any missing permissions
                val packageManager = context.packageManager
                val packageName = context.packageName

                val missingPermissions = mutableListOf<String>()
                for (permission in adapter.getPermissions()) {
                    // Each permission the adapter declares is checked against this app's package;
                    // denied ones are logged and collected.
                    if (packageManager.checkPermission(permission, packageName) == PackageManager.PERMISSION_DENIED) {
                        Logger.warn("Permission $permission is missing from your manifest and is required for ${adapter.marketingName}")
                        missingPermissions += permission
                    }
                }

                // detect any missing activities
                val missingActivities = mutableListOf<String>()
                for (activity in adapter.getActivities()) {
                    // Activities the adapter lists but the package lacks are recorded as missing.
                    if (!Utils.activityExistsInPackage(context, activity)) {
                        missingActivities += activity
                    }
                }

                val isConfigured = adapter.configuration != null
                // Credentials info is read only for configured adapters; unconfigured ones report
                // an empty list.
                val credentialsInfo = if (!isConfigured) emptyList() else adapter.getCredentialsInfo()
                // Reads a static Boolean field named after the canonical name plus VersionMatch;
                // if the lookup yields null, the value defaults to true, which makes
                // shouldUpdateSDKVersion false.
                val integratedVersionBelowMinimum = (ReflectionUtils.getStaticFieldValue(
                    "com.fyber.fairbid.InjectionStatus",
                    "${adapter.canonicalName}VersionMatch"
                ) as Boolean?) ?: true

                // warnAboutMultipleAdapters is true only for AdMob or GAM adapters, and only when
                // exactly one of those two is on board without configuration. For example, an
                // unconfigured on-board AdMob plus a configured GAM sets it for both. Marketing
                // version, version minimum and test mode are passed as lambdas, so they are read
                // from the adapter when asked, not at build time.
                adapterStatuses += NetworkAdapterStatus(
                    adapter.isOnBoard(),
                    adapter.getIconResource(),
                    adapter.network,
                    adapter.getAdapterDisabledReason(),
                    adapter.getInstanceNameResource(),
                    adapter.marketingName,
                    { marketingVersionOf(adapter) },
                    isConfigured,
                    missingPermissions,
                    missingActivities,
                    adapter.areCredentialsAvailable,
                    credentialsInfo,
                    adapter.hasTestMode,
                    (FairBidInternal.components.utils.value as Utils).isEmulator,
                    if (adapter.isInitialized) {
                        // Initialized adapters share their own start future; the others get a
                        // fresh future that nothing in this method completes.
                        adapter.adapterStarted
                    } else {
                        SettableFuture.create()
                    },
                    adapter is ProgrammaticNetworkAdapter,
                    if (ExternallyStartedAdapters.canonicalNames.contains(adapter.canonicalName)) {
                        // Adapters whose canonical name is in the externally started set are
                        // tagged with that source; all others get null.
                        InitializationSource.SDK_STARTED_EXTERNALLY
                    } else {
                        null
                    },
                    adapter.minimumSupportedVersion,
                    { integratedVersionBelowMinimumOf(adapter) },
                    adapter.network in supportedNetworks && hasSingleUnconfiguredAdapter,
                    { isTestModeEnabled(adapter) },
                    !integratedVersionBelowMinimum
                )
            }

            // Sorting is case-insensitive using the default locale's lowercasing, so "beta" and
            // "Beta" compare equal and both sort after "Alpha".
            adapterStatuses.sortWith { o1, o2 ->
                o1.networkName.lowercase(Locale.getDefault()).compareTo(o2.networkName.lowercase(Locale.getDefault()))
            }

            return adapterStatuses
        }

        private fun marketingVersionOf(adapter: NetworkAdapter) = adapter.marketingVersionSafely

        private fun integratedVersionBelowMinimumOf(adapter: NetworkAdapter) =
            adapter.isIntegratedVersionBelowMinimum()

        /**
         * Test mode counts as enabled only when testModeInfo exists and its second value is true.
         */
        private fun isTestModeEnabled(adapter: NetworkAdapter) = adapter.getTestModeInfo()?.second ?: false
    }

}
