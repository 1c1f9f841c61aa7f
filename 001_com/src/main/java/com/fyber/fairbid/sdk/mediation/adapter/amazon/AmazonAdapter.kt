/*
 * Adapts the Amazon APS bidding SDK to the FairBid mediation adapter contract. onInit decodes a
 * Base64 JSON price-point table from the "meta_data" configuration value, and every bid loader
 * resolves bid prices through pricePointResolver. performNetworkFetch checks the slot UUID and the
 * shared APSAdapter slot loader, then picks a loader by ad type and returns a future that the
 * loader completes later. getStateMachine decides whether a repeated fetch cancels a ready cached
 * bid, restarts the slot load for one still fetching, or reuses the existing machine. Test mode and
 * version checks go through AdRegistration, partly by reflection.
 */
package com.fyber.fairbid.sdk.mediation.adapter.amazon

import android.Manifest
import android.content.Context
import android.util.Base64
import androidx.annotation.Keep
import com.amazon.device.ads.AdRegistration
import com.fyber.fairbid.ApsAdLoader
import com.fyber.fairbid.ApsApiWrapper
import com.fyber.fairbid.ApsBannerBidLoader
import com.fyber.fairbid.BidFetchTask
import com.fyber.fairbid.FetchInstanceKey
import com.fyber.fairbid.FetchStateMachine
import com.fyber.fairbid.FetchStateMap
import com.fyber.fairbid.MachineState
import com.fyber.fairbid.AdapterErrorCode
import com.fyber.fairbid.BaseNetworkAdapter
import com.fyber.fairbid.ReflectionUtils
import com.fyber.fairbid.StreamReader
import com.fyber.fairbid.TriState
import com.fyber.fairbid.adapters.APSAdapter
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.internal.utils.DeviceUtils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.AdapterDisabledReason
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.FetchCacheKeyPlacementIdProvider
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import org.json.JSONObject
import java.util.EnumSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

/**
 * Built with the full set of base-adapter dependencies. It can be created by reflection, which is
 * why the constructor is kept from shrinking.
 */
class AmazonAdapter @Keep constructor(
    context: Context,
    activityProvider: ActivityProvider,
    clockHelper: Utils.ClockHelper,
    fetchResultFactory: FetchResult.Factory,
    adImageReporter: IAdImageReporter,
    screenUtils: ScreenUtils,
    executorService: ScheduledExecutorService,
    uiThreadExecutorService: ExecutorService,
    locationProvider: LocationProvider,
    genericUtils: Utils,
    deviceUtils: DeviceUtils,
    fairBidListenerHandler: FairBidListenerHandler,
    placementsHandler: IPlacementsHandler,
    onScreenAdTracker: OnScreenAdTracker,
    user: IUser,
    placementIdProvider: FetchCacheKeyPlacementIdProvider
) : BaseNetworkAdapter(
    context,
    activityProvider,
    clockHelper,
    fetchResultFactory,
    adImageReporter,
    screenUtils,
    executorService,
    uiThreadExecutorService,
    locationProvider,
    genericUtils,
    deviceUtils,
    fairBidListenerHandler,
    placementsHandler,
    onScreenAdTracker,
    user,
    placementIdProvider
) {

    /**
     * One instance is shared by every loader this adapter creates. It is passed where the loaders
     * take their clock-helper argument.
     */
    private val clockHelper2 = ApsApiWrapper()
    /**
     * Filled only by onInit. Any price lookup before a successful onInit throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pricePoints: LinkedHashMap<String, Double>
    /**
     * Maps an encoded price point from a bid to its price. A key missing from the table yields
     * -1.0 instead of null, so loaders always get a number.
     */
    private val pricePointResolver = { encodedPricePoint: String ->
        pricePoints[encodedPricePoint] ?: -1.0
    }

    override fun isAdapterStartAsync(): Boolean = true

    override val isMRECSupported: Boolean = true

    override fun getIconResource(): Int = R.drawable.fb_ic_network_amazon

    /**
     * Any failure is reported as INVALID_APS_META_DATA: a missing value, bad Base64, unreadable
     * JSON, or a non-numeric entry. The catch-all below also wraps the missing-value exception
     * thrown here.
     */
    override fun onInit() {
        try {
            val metaData = configuration?.getValue("meta_data") ?: throw AdapterException(
                AdapterErrorCode.INVALID_APS_META_DATA
            )

            // Flag 0 is Base64.DEFAULT, so standard alphabet with line breaks tolerated.
            val pricePointMap = Base64.decode(metaData, 0)

            val json = JSONObject(StreamReader.readStream(pricePointMap.inputStream()))
            // Each JSON key becomes a map key and its value is read as a double, keeping the JSON
            // iteration order. For example, a table with two keys of 1.5 and 2.0 resolves those
            // keys to those prices, and any other key resolves to -1.0.
            pricePoints = json.keys()
                .asSequence().associateWithTo(LinkedHashMap()) { key ->
                    json.getDouble(key)
                }

        } catch (e: Throwable) {
            throw AdapterException(AdapterErrorCode.INVALID_APS_META_DATA)
        }
    }

    override fun onStart() {
        // The started flag is set right away even though start is declared async, so readiness
        // never waits on the SDK.
        adapterStarted.set(true)

        if (Logger.isEnabled()) {
            AdRegistration.enableLogging(true)
        }
    }

    override fun getPermissions(): List<String> = listOf(
        Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.ACCESS_WIFI_STATE
    )

    override fun getActivities(): List<String> = emptyList()

    /**
     * The adapter is on board exactly when no disabled reason is returned.
     */
    override fun isOnBoard(): Boolean {
        return getAdapterDisabledReason() == null
    }

    /**
     * Integration is detected only by whether the SDK constants class can be loaded. If it is
     * missing, the reason is logged and SDK_NOT_INTEGRATED is returned.
     */
    override fun getAdapterDisabledReason(): AdapterDisabledReason? =
        if (Utils.classExists(DTB_CONSTANTS_CLASS)) null else {
            Logger.debug("AmazonAdapter - $marketingName not 'on board': class $DTB_CONSTANTS_CLASS not found in the class path. Make sure you've declared the Amazon Aps dependency correctly.")

            AdapterDisabledReason.SDK_NOT_INTEGRATED
        }

    override val network: Network get() = Network.AMAZON

    override val marketingVersion: String get() {
        return AdRegistration.getVersion()
    }

    /**
     * Both guards complete the future before any bid request is made, so the caller gets a failed
     * result at once rather than a pending one.
     */
    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val settableFuture = SettableFuture.create<DisplayableFetchResult>()
        val adType = fetchOptions.adType
        val networkInstanceId = fetchOptions.networkInstanceId
        if (networkInstanceId.isEmpty()) {
            settableFuture.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.CONFIGURATION_ERROR,
                        "No slot UUID found."
                    )
                )
            )
            return settableFuture
        } else if (APSAdapter.slotLoaderInstance == null) {
            settableFuture.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.INTERNAL,
                        "bidInfo callback handler missing"
                    )
                )
            )
            return settableFuture
        }

        when (adType) {
            Constants.AdType.BANNER -> {
                // MREC is checked before tablet, so a tablet MREC request still uses 300x250. A
                // phone non-MREC request uses 320x50. This choice must match the one in
                // getStateMachine.
                val size = when {
                    fetchOptions.internalBannerOptions?.bannerSize == BannerSize.MREC -> {
                        MREC_SIZE
                    }

                    fetchOptions.isTablet -> {
                        TABLET_BANNER_SIZE
                    }

                    else -> {
                        BANNER_SIZE
                    }
                }

                val (width, height) = size

                val apsBannerBidLoader = ApsBannerBidLoader(
                    width,
                    height,
                    screenUtils,
                    fetchOptions,
                    settableFuture,
                    uiThreadExecutorService,
                    context,
                    activityProvider,
                    clockHelper2,
                    pricePointResolver
                )

                // The banner loader receives the same future that this method returns, and the
                // result is known only when that future is set.
                APSAdapter.requestBannerBid(
                    networkInstanceId,
                    width,
                    height,
                    apsBannerBidLoader
                )
            }

            Constants.AdType.INTERSTITIAL -> {
                // Interstitial and rewarded loaders also get the background executor and the price
                // resolver. Their requests go by slot UUID alone, with no size.
                val apsInterstitialLoader = BidFetchTask(
                    settableFuture,
                    uiThreadExecutorService,
                    context,
                    activityProvider,
                    clockHelper2,
                    fetchOptions,
                    executorService,
                    pricePointResolver
                )

                APSAdapter.requestBid(networkInstanceId, apsInterstitialLoader)
            }

            Constants.AdType.REWARDED -> {
                val apsRewardedLoader = ApsAdLoader(
                    settableFuture,
                    uiThreadExecutorService,
                    context,
                    activityProvider,
                    clockHelper2,
                    fetchOptions,
                    executorService,
                    pricePointResolver
                )

                APSAdapter.requestBid(networkInstanceId, apsRewardedLoader)
            }

            else -> {
                // An unsupported type fails at once with its uppercased name in the message. Keep
                // this in step with getAllAdTypeCapabilities.
                settableFuture.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.INTERNAL,
                            "Unsupported ad format ${adType.toString().uppercase()}"
                        )
                    )
                )
            }
        }

        return settableFuture
    }

    /**
     * State is read under the machine's own lock, the same lock getStateMachine uses, so a
     * concurrent transition is not seen half-done.
     */
    override fun isRequestCached(fetchStateMachine: FetchStateMachine): Boolean {
        return synchronized(fetchStateMachine) {
            fetchStateMachine.state == MachineState.ready
        }
    }


    override fun getStateMachine(
        fetchStateMap: FetchStateMap,
        fetchOptions: FetchOptions,
        fetchStartTime: Long
    ): FetchStateMachine {

        // Cache entries are keyed by ad type, slot UUID and placement id, so the same slot under
        // different placements gets separate machines.
        val key = FetchInstanceKey(
            fetchOptions.adType,
            fetchOptions.networkInstanceId,
            placementIdProvider.getPlacementIdForPmnLoad(fetchOptions, this)
        )

        fetchStateMap.machines[key]?.let { stateMachine ->
            val state = synchronized(stateMachine) {
                stateMachine.state
            }

            when (state) {
                // A ready bid is never reused. It is removed from the map and failed as CANCELED,
                // and super then builds a fresh machine that starts a new fetch.
                MachineState.ready -> {
                    // the cached request is canceled and a new one is started
                    val oldStateMachine = fetchStateMap.machines.remove(key)
                    oldStateMachine?.let {
                        val fetchResult = FetchFailure(
                            RequestFailure.CANCELED, "The request was canceled"
                        )
                        // The result is set only if this call wins the transition to failed, so a
                        // machine that another thread already finished is not completed twice.
                        if (it.transitionTo(MachineState.failed)) {
                            Logger.debug("${it.options.networkName} - ${it.options.adType} - setting failure $fetchResult")
                            it.fetchFuture.set(it.resultFactory.getFailedFetchResult(fetchResult))
                        }
                    }
                    return super.getStateMachine(fetchStateMap, fetchOptions, fetchStartTime)
                }

                // A machine still fetching is kept, but its slot is loaded again through the shared slot
                // loader. Nothing happens if no loader instance exists.
                MachineState.fetching -> {
                    when (fetchOptions.adType) {
                        Constants.AdType.REWARDED -> {
                            APSAdapter.slotLoaderInstance?.loadAPSRewardedSlot(fetchOptions.networkInstanceId)
                        }

                        Constants.AdType.INTERSTITIAL -> {
                            APSAdapter.slotLoaderInstance?.loadAPSInterstitialSlot(fetchOptions.networkInstanceId)
                        }

                        Constants.AdType.BANNER -> {
                            // Same size rule as in performNetworkFetch. Width is the pair's first
                            // value and height its second.
                            val size = if (fetchOptions.internalBannerOptions?.bannerSize == BannerSize.MREC) {
                                MREC_SIZE
                            } else if (fetchOptions.isTablet) {
                                TABLET_BANNER_SIZE
                            } else {
                                BANNER_SIZE
                            }

                            APSAdapter.slotLoaderInstance?.loadAPSBannerSlot(fetchOptions.networkInstanceId, size.first, size.second)
                        }

                        else -> {
                            // no-op
                        }
                    }
                }

                else -> { }
            }

            // Fetching and any other state both return the existing machine. Only the ready case and a
            // missing entry create a new one.
            return stateMachine
        }

        return super.getStateMachine(fetchStateMap, fetchOptions, fetchStartTime)
    }

    /**
     * Consent is not forwarded to the SDK from this adapter.
     */
    override fun setGdprConsent(gdprConsentState: Int) { }

    /**
     * No credentials are needed because slot UUIDs come with each fetch, so this is always true
     * and the credentials list is empty.
     */
    override val areCredentialsAvailable: Boolean
        get() = true

    override fun getCredentialsInfo(): List<String> = emptyList()

    /**
     * These three types are the only ones performNetworkFetch handles.
     */
    override val allAdTypeCapabilities: EnumSet<Constants.AdType> get() =
        EnumSet.of(
            Constants.AdType.BANNER,
            Constants.AdType.REWARDED,
            Constants.AdType.INTERSTITIAL
        )

    override fun muteAdsOnStart(mute: Boolean) {
        // ads are not muted
    }

    /**
     * Must match the literal compared in isIntegratedVersionBelowMinimum.
     */
    override val minimumSupportedVersion: String get() = "9.6.0"

    override fun getInstanceNameResource(): Int = R.string.fb_ts_network_instance_slot_uuid

    override val hasTestMode: Boolean
        get() = true

    override fun getTestModeInfo(): Pair<String, Boolean> = "" to AdRegistration.isTestMode()

    /**
     * If a running AdRegistration instance is found in its static field, the private flag is
     * written on that instance. Otherwise the public enableTesting call is used. If the field
     * cannot be found, nothing is changed.
     */
    override fun setTestMode(enable: Boolean) {
        // the flag is written directly into the running AdRegistration instance when one exists
        val registration = ReflectionUtils.getStaticFieldValue(
            AdRegistration::class.java.name,
            "adRegistrationInstance"
        ) as? AdRegistration

        if (registration != null) {
            try {
                ReflectionUtils.getDeclaredFieldOrNull(registration.javaClass, "testMode")?.set(registration, enable)
            } catch (e: IllegalAccessException) {
                // An access failure is swallowed and printed only when logging is on, so test mode
                // may silently stay unchanged.
                if (Logger.isEnabled()) {
                    e.printStackTrace()
                }
            }
        } else {
            AdRegistration.enableTesting(enable)
        }
    }

    /**
     * The SDK version is trimmed before comparison: "aps-android-9.8.1-x" becomes "9.8.1", which
     * is at least 9.6.0, and inverting gives not-below. Without the prefix, substringAfter keeps
     * the whole string. Without a dash, substringBeforeLast keeps it whole too.
     */
    override fun isIntegratedVersionBelowMinimum(): TriState =
        genericUtils.isSemVersionEqualOrGreaterThan(
            marketingVersionSafely.substringAfter("aps-android-")
                .substringBeforeLast("-"),
            "9.6.0"
        ).not()

    companion object {
        // Fully qualified name probed by getAdapterDisabledReason.
        private const val DTB_CONSTANTS_CLASS =
            "com.amazon.device.ads.DtbConstants"
        // Sizes are width-to-height pairs, destructured as (width, height) in performNetworkFetch.
        private val TABLET_BANNER_SIZE = 728 to 90
        private val BANNER_SIZE = 320 to 50
        private val MREC_SIZE = 300 to 250
    }
}
