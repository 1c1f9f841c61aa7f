/*
 * Holds every network adapter of the app session by canonical name, together with the services
 * the adapters are built with. configure hands each adapter its network configuration and privacy
 * state and initializes it, records why adapters could not start, and completes
 * configurationFinished; startFuture completes once every configured adapter has finished
 * starting (or timed out).
 */
package com.fyber.fairbid.mediation.adapter

import com.fyber.fairbid.AdImageReporter
import com.fyber.fairbid.AdapterErrorCode
import com.fyber.fairbid.EventDispatcher
import com.fyber.fairbid.HandlerExecutorService
import com.fyber.fairbid.IdUtils
import com.fyber.fairbid.NetworkPreferences
import com.fyber.fairbid.PrivacyHandler
import com.fyber.fairbid.PrivacyState
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.utils.DeviceUtils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.sdk.configs.adtransparency.AdTransparencyConfiguration
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger

class AdapterPool internal constructor(
    private val contextReference: ContextReference,
    val executorService: ScheduledThreadPoolExecutor,
    val uiThreadExecutorService: HandlerExecutorService,
    val locationProvider: LocationProvider,
    val clockHelper: Utils.ClockHelper,
    val fetchResultFactory: FetchResult.Factory,
    val screenUtils: ScreenUtils,
    val fairBidListenerHandler: FairBidListenerHandler,
    internal val adImageReporter: AdImageReporter,
    val genericUtils: Utils,
    internal val deviceUtils: DeviceUtils,
    private val mediationConfig: MediationConfig,
    private val privacyState: PrivacyState
) {
    /** The adapters by canonical name. Code that reads or changes it in steps locks on the pool. */
    val adaptersByName: MutableMap<String, NetworkAdapter> = ConcurrentHashMap()

    val adapterMap: Map<String, NetworkAdapter> get() = adaptersByName

    val adapters: Map<String, NetworkAdapter> get() = adaptersByName

    /** Why each network that could not start did not: its adapter error code by canonical name. */
    val startFailureReasons: HashMap<String, Any?> = HashMap()

    /** Completed once configure has initialized the adapters. */
    val configurationFinished: SettableFuture<Boolean> = SettableFuture.create()

    /** Completed with every adapter of the pool, configured or not, once configure has run. */
    val adaptersFuture: SettableFuture<List<NetworkAdapter>> = SettableFuture.create()

    /** Completed with the configured adapters once each of them has finished starting. */
    val startFuture: SettableFuture<List<NetworkAdapter>> = SettableFuture.create()

    /** The context adapters loaded through the factory service are built with. */
    internal val configurationProvider: ContextReference get() = contextReference

    /** What the marketplace adapter is built with: the app id the SDK was started with. */
    val marketplaceComponents: MarketplaceComponents
        get() = MarketplaceComponents(privacyState.sessionKey ?: "")

    class MarketplaceComponents(val bridge: String)

    fun addAdapter(adapter: NetworkAdapter) {
        adaptersByName[adapter.canonicalName] = adapter
    }

    /**
     * The adapter with this canonical name; with includeAliases, also the adapter whose
     * configuration lists the name among its aliases.
     */
    fun getAdapter(name: String, includeAliases: Boolean): NetworkAdapter? =
        adaptersByName[name] ?: if (includeAliases) {
            adaptersByName.values.firstOrNull { it.configuration?.aliases?.contains(name) == true }
        } else {
            null
        }

    fun getNetworkAdapter(name: String, includeAliases: Boolean): NetworkAdapter? = getAdapter(name, includeAliases)

    fun getAll(): List<NetworkAdapter> = synchronized(this) { ArrayList(adaptersByName.values) }

    /** A new list of the adapters, detached from the pool. */
    fun newInstance(): List<NetworkAdapter> = getAll()

    /** The adapters once they have all finished starting, for the diagnostic start report. */
    fun getAllForDiagnostic(): SettableFuture<List<NetworkAdapter>> = startFuture

    /**
     * Initializes every adapter that has a configuration: it gets its configuration, the ad
     * transparency settings, its preferences, the privacy state and its consent, and is muted as
     * the SDK is. Adapters without a configuration are left uninitialized and configured networks
     * without an adapter are reported as failed to start.
     */
    fun configure(
        adapterConfigurations: List<AdapterConfiguration>,
        privacyHandler: PrivacyHandler,
        adTransparencyConfiguration: AdTransparencyConfiguration,
        idUtils: IdUtils
    ) {
        val configured = ArrayList<NetworkAdapter>()
        val context = contextReference.requireContext()
        val startTimeout = mediationConfig.sdkConfiguration.get("start_timeout", DEFAULT_START_TIMEOUT_MS)

        synchronized(this) {
            for (adapter in adaptersByName.values) {
                val configuration = adapterConfigurations.firstOrNull { it.canonicalName == adapter.canonicalName }
                    ?: adapterConfigurations.firstOrNull { it.aliases.contains(adapter.canonicalName) }
                if (configuration == null) {
                    Logger.debug("AdapterPool - no configuration for ${adapter.marketingName}, it will not be started")
                    startFailureReasons[adapter.canonicalName] = AdapterErrorCode.NOT_CONFIGURED
                    continue
                }
                try {
                    adapter.init(
                        configuration,
                        adTransparencyConfiguration,
                        NetworkPreferences(adapter.network, context),
                        idUtils,
                        privacyState.isAdvertisingIdDisabled,
                        startTimeout,
                        privacyHandler.getConsentSourceForVendor(adapter.network.vendorId),
                        privacyHandler.getUsPrivacyString()
                    )
                    adapter.muteAds(privacyState.muted)
                    configured.add(adapter)
                } catch (e: AdapterException) {
                    Logger.error("AdapterPool - ${adapter.marketingName} failed to initialize: ${e.message}")
                    startFailureReasons[adapter.canonicalName] = e.reason
                    fairBidListenerHandler.onAdapterFailedToStart(adapter, e.reason)
                }
            }

            for (configuration in adapterConfigurations) {
                if (getAdapter(configuration.canonicalName, true) == null) {
                    Logger.debug("AdapterPool - no adapter found for the configured network ${configuration.canonicalName}")
                    startFailureReasons[configuration.canonicalName] = AdapterErrorCode.SDK_NOT_FOUND
                    fairBidListenerHandler.onAdapterFailedToStart(configuration.canonicalName, AdapterErrorCode.SDK_NOT_FOUND)
                }
            }
        }

        configurationFinished.set(true)
        adaptersFuture.set(getAll())
        watchStarts(configured)
    }

    /** Hands the publisher's GDPR consent to every adapter (started ones apply it). */
    fun setGdprConsent(consent: Boolean) {
        getAll().forEach { it.onGdprChange(consent) }
    }

    /** Hands the IAB US privacy string to every started adapter; null clears it. */
    fun setIabUsPrivacyString(usPrivacyString: String?) {
        getAll().forEach { adapter ->
            if (usPrivacyString == null) adapter.onCcpaClear() else adapter.onCcpaChange(usPrivacyString)
        }
    }

    /**
     * Hands the personalized ads consent to every adapter. The reporter is the one the privacy
     * setters report through; this change has no event of its own.
     */
    @Suppress("UNUSED_PARAMETER")
    internal fun setPersonalizedAdsConsent(consent: Boolean, reporter: EventDispatcher) {
        getAll().forEach { it.setPersonalizedAdsConsent(consent) }
    }

    /**
     * Reports each adapter's start outcome and completes startFuture when the last one is known.
     */
    private fun watchStarts(adapters: List<NetworkAdapter>) {
        if (adapters.isEmpty()) {
            startFuture.set(adapters)
            return
        }
        val pending = AtomicInteger(adapters.size)
        for (adapter in adapters) {
            adapter.getTimeoutConstrainedAdapterStartedFuture().addListener(SettableFuture.Listener<Boolean> { started, error ->
                if (started == true) {
                    fairBidListenerHandler.onAdapterStarted(adapter)
                } else if (error == null || error is AdapterException) {
                    // A timeout is reported by the adapter itself while it keeps starting.
                    val reason = (error as? AdapterException)?.reason ?: AdapterErrorCode.UNKNOWN
                    startFailureReasons[adapter.canonicalName] = reason
                    fairBidListenerHandler.onAdapterFailedToStart(adapter, reason)
                }
                if (pending.decrementAndGet() == 0) {
                    startFuture.set(adapters)
                }
            }, executorService)
        }
    }

    companion object {
        /** How long an adapter may take to start when the configuration sets no start_timeout. */
        const val DEFAULT_START_TIMEOUT_MS = 10_000L
    }
}
