/*
 * Connects the Amazon APS SDK to FairBid bidding mediation: it checks that the SDK is present,
 * parses per-slot prices from base64 configuration, and answers bid, capability and test-mode
 * queries. A fetch for a slot UUID builds a format-specific price handler. If APS already left a
 * bid for that slot in APSAdapter.bidInfoCache, the handler consumes it at once. Otherwise the
 * handler is parked in APSAdapter.slotLoaderCache and the slot is requested through the registered
 * slot loader. getStateMachine decides whether a repeated request reuses, re-requests or replaces
 * an in-flight fetch for the same ad type and slot.
 */
package com.fyber.fairbid.sdk.mediation.adapter.amazon

import android.Manifest
import android.content.Context
import android.os.Build
import android.util.Base64
import androidx.annotation.Keep
import com.amazon.device.ads.AdRegistration
import com.fyber.fairbid.ApsPriceFetcher
import com.fyber.fairbid.AdapterDisabledReason
import com.fyber.fairbid.AmazonPricePointLookup
import com.fyber.fairbid.BannerBidFetcher
import com.fyber.fairbid.BannerCachedAd
import com.fyber.fairbid.BiddingFetchAd
import com.fyber.fairbid.ByteStringDecoder
import com.fyber.fairbid.ClassExistence
import com.fyber.fairbid.FetchKey
import com.fyber.fairbid.FetchState
import com.fyber.fairbid.FetchStateMachine
import com.fyber.fairbid.AdRequestFsmState
import com.fyber.fairbid.NoOpBridge
import com.fyber.fairbid.ReflectionUtils
import com.fyber.fairbid.StartFailureReason
import com.fyber.fairbid.TriState
import com.fyber.fairbid.BiddingNetworkAdapter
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
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import java.lang.reflect.Field
import java.util.EnumSet
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import kotlin.NoWhenBranchMatchedException
import org.json.JSONObject

/**
 * Adapter instance handed the mediation services by reflection-style construction (the constructor
 * is kept), forwarding every dependency unchanged to BiddingNetworkAdapter.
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
    user: IUser
) : BiddingNetworkAdapter(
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
    user
) {
    /**
     * One instance is shared by every price handler this adapter creates, across all ad formats.
     */
    val adRegistrationHelper: NoOpBridge = NoOpBridge()
    /**
     * Filled only by onInit; reading it before onInit has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var slotPrices: Map<String, Double>

    /**
     * Builds slotPrices from the "meta_data" configuration value, which is base64, decoded to a
     * string and parsed as a flat JSON object of numbers.
     */
    public override fun onInit() {
        // Any failure becomes the same INVALID_APS_META_DATA start failure, including the
        // missing-value throw inside the try, bad base64, bad JSON, or a value getDouble cannot
        // read as a number.
        slotPrices = try {
            val metaData = configuration?.getValue("meta_data")
                ?: throw AdapterException(StartFailureReason.INVALID_APS_META_DATA)
            val decodedString = Base64.decode(metaData, Base64.DEFAULT)
            val jsonMap = JSONObject(ByteStringDecoder.decode(decodedString))
            // Each JSON key maps to its numeric value, e.g. {"a":1.5} gives a→1.5; an empty object
            // gives an empty map without failing.
            jsonMap.keys().asSequence().associateWith { jsonMap.getDouble(it) }
        } catch (e: Throwable) {
            throw AdapterException(StartFailureReason.INVALID_APS_META_DATA)
        }
    }

    /**
     * Marks the adapter started right away; APS SDK logging is switched on only while FairBid
     * logging is enabled.
     */
    override fun onStart() {
        adapterStarted.set(true)
        if (Logger.isEnabled()) {
            AdRegistration.enableLogging(true)
        }
    }

    /**
     * Looks only at a cached ad in ready or dirty state and returns null when there is none, so a
     * fetch still in progress has no price.
     */
    override fun getBidPrice(adType: Constants.AdType, instanceId: String): Double? =
        (getCachedAd(adType, instanceId, listOf(FetchState.ready, FetchState.dirty)) as BannerCachedAd?)?.price

    /**
     * Same lookup as getBidPrice, returning the floor stored with the cached ad instead of its
     * price.
     */
    override fun getBidFloor(adType: Constants.AdType, instanceId: String): Double? =
        (getCachedAd(adType, instanceId, listOf(FetchState.ready, FetchState.dirty)) as BannerCachedAd?)?.floor

    override val isAdapterStartAsync: Boolean
        get() = true

    override val permissions: List<String>
        get() = listOf(
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE
        )

    override val activities: List<String>
        get() = listOf()

    public override val isOnBoard: Boolean
        get() {
            // On board exactly when no disabled reason is found, so it shares the class-path and
            // OS checks below.
            return adapterDisabledReason == null
        }

    override val isMRECSupported: Boolean
        get() = true

    override val adapterDisabledReason: AdapterDisabledReason?
        get() {
            val expectedClassName = "com.amazon.device.ads.DtbConstants"
            // The APS constants class stands in for the whole SDK; if it cannot be loaded, the
            // adapter reports SDK_NOT_INTEGRATED before the OS level is checked.
            if (!ClassExistence.isClassAvailable(expectedClassName, "classExists(expectedClassName)")) {
                Logger.debug(
                    "AmazonAdapter - %s not 'on board': class %s not found in the class path. Make sure you've declared the Amazon Aps dependency correctly.",
                    marketingName,
                    expectedClassName
                )
                return AdapterDisabledReason.SDK_NOT_INTEGRATED
            }
            // Devices below KitKat are rejected even when the SDK is present.
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) AdapterDisabledReason.MINIMUM_OS_REQUIREMENTS_NOT_MET else null
        }

    override val network: Network
        get() = Network.AMAZON

    /**
     * Read live from the SDK each time, so it depends on the APS classes being loadable.
     */
    public override val marketingVersion: String
        get() = AdRegistration.getVersion()

    override val iconResource: Int
        get() = R.drawable.fb_ic_network_amazon

    /**
     * The future is returned at once; it is completed here only for the failure cases, and for
     * supported formats it is left for the handler created below.
     */
    override fun performNetworkFetch(options: FetchOptions): SettableFuture<DisplayableFetchResult> =
        SettableFuture.create<DisplayableFetchResult>().apply {
            val adType = options.adType
            val slotUuid = options.networkInstanceId
            when {
                // An empty network instance id means no slot is configured, so nothing is
                // requested from APS.
                slotUuid.isEmpty() -> set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.CONFIGURATION_ERROR,
                            "No slot UUID found."
                        )
                    )
                )
                // Without a registered slot loader no bid can ever arrive, so the fetch fails
                // immediately instead of waiting for a timeout.
                APSAdapter.getSlotLoader() == null -> set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.INTERNAL,
                            "bidInfo callback handler missing"
                        )
                    )
                )
                else -> {
                    when (adType) {
                        Constants.AdType.BANNER -> {
                            val bannerSize = options.getInternalBannerOptions()?.bannerSize
                            // Size choice in order: MREC wins over device type, then tablets get
                            // 728×90, everything else 320×50; e.g. an MREC request on a tablet
                            // still loads 300×250.
                            val (width, height) = when {
                                bannerSize == BannerSize.MREC -> MREC_SIZE
                                options.isTablet -> LEADERBOARD_SIZE
                                else -> BANNER_SIZE
                            }
                            val handler = BannerBidFetcher(
                                width,
                                height,
                                screenUtils,
                                options,
                                this,
                                uiThreadExecutorService,
                                context,
                                activityProvider,
                                adRegistrationHelper,
                                AmazonPricePointLookup(this@AmazonAdapter)
                            )
                            val loadSlot = {
                                APSAdapter.getSlotLoader()?.loadAPSBannerSlot(slotUuid, width, height)
                            }
                            // A bid that arrived before the request is consumed right away
                            if (APSAdapter.bidInfoCache.containsKey(slotUuid)) {
                                APSAdapter.bidInfoCache.remove(slotUuid)?.let {
                                    handler.onPriceReceived(it.first, it.second)
                                }
                            } else {
                                // The handler is stored under the slot UUID before loading, so the
                                // bid callback can find it even if APS answers quickly.
                                APSAdapter.slotLoaderCache[slotUuid] = handler
                                loadSlot()
                            }
                        }
                        Constants.AdType.INTERSTITIAL -> {
                            val handler = ApsPriceFetcher(
                                this,
                                uiThreadExecutorService,
                                context,
                                activityProvider,
                                adRegistrationHelper,
                                options,
                                executorService,
                                AmazonPricePointLookup(this@AmazonAdapter)
                            )
                            val loadSlot = {
                                APSAdapter.getSlotLoader()?.loadAPSInterstitialSlot(slotUuid)
                            }
                            // Same consume-or-register order as the banner path, keyed by slot
                            // UUID.
                            if (APSAdapter.bidInfoCache.containsKey(slotUuid)) {
                                APSAdapter.bidInfoCache.remove(slotUuid)?.let {
                                    handler.onPriceReceived(it.first, it.second)
                                }
                            } else {
                                APSAdapter.slotLoaderCache[slotUuid] = handler
                                loadSlot()
                            }
                        }
                        Constants.AdType.REWARDED -> {
                            val handler = BiddingFetchAd(
                                this,
                                uiThreadExecutorService,
                                context,
                                activityProvider,
                                adRegistrationHelper,
                                options,
                                executorService,
                                AmazonPricePointLookup(this@AmazonAdapter)
                            )
                            val loadSlot = {
                                APSAdapter.getSlotLoader()?.loadAPSRewardedSlot(slotUuid)
                            }
                            // Same consume-or-register order as the other formats; a new fetch for
                            // a slot replaces any handler already stored for it.
                            if (APSAdapter.bidInfoCache.containsKey(slotUuid)) {
                                APSAdapter.bidInfoCache.remove(slotUuid)?.let {
                                    handler.onPriceReceived(it.first, it.second)
                                }
                            } else {
                                APSAdapter.slotLoaderCache[slotUuid] = handler
                                loadSlot()
                            }
                        }
                        else -> {
                            set(
                                DisplayableFetchResult(
                                    FetchFailure(
                                        RequestFailure.INTERNAL,
                                        "Unsupported ad format " + adType.toString().uppercase(Locale.ROOT)
                                    )
                                )
                            )
                        }
                    }
                }
            }
        }

    /**
     * Reuses the in-flight machine for the same ad type and slot unless it has failed; a failed
     * one is removed, cancelled and replaced by a fresh machine from the base class.
     */
    override fun getStateMachine(
        fetchStateMap: FetchStateMachine,
        fetchOptions: FetchOptions,
        timeoutMillis: Long
    ): AdRequestFsmState {
        val fsmKey = FetchKey(fetchOptions.adType, fetchOptions.networkInstanceId)
        val fetchesInProgress = fetchStateMap.fetchesInProgress
        val existing = fetchesInProgress[fsmKey]
        if (existing != null) {
            // The state is read under the machine's own lock, the same lock isRequestCached uses.
            val currentState = synchronized(existing) { existing.state }
            if (currentState == FetchState.failed) {
                // Only the caller that actually removes the entry completes it, so two concurrent
                // callers cannot both fail the same machine.
                val canceled = fetchesInProgress.remove(fsmKey)
                if (canceled != null) {
                    val failure = FetchFailure(
                        RequestFailure.CANCELED,
                        "The request was canceled"
                    )
                    // The result is set only if the transition succeeds, which keeps a machine
                    // from being given a second result.
                    if (canceled.transitionTo(FetchState.failed)) {
                        Logger.debug(
                            canceled.fetchOptions.networkName + " - " + canceled.fetchOptions.adType +
                                " - setting failure " + failure
                        )
                        // The cancelled request's future gets a CANCELED failure, so anything
                        // waiting on the old fetch is released rather than left hanging.
                        canceled.resultFuture.set(canceled.fetchResultFactory.getFailedFetchResult(failure))
                    }
                }
                return super.getStateMachine(fetchStateMap, fetchOptions, timeoutMillis)
            } else if (currentState == FetchState.fetching) {
                // Ask APS again for the slot that is still being fetched
                when (fetchOptions.adType) {
                    // The size rule here must match performNetworkFetch, otherwise the re-request
                    // would ask APS for a different slot size than the pending handler expects.
                    Constants.AdType.BANNER -> {
                        val bannerSize = fetchOptions.getInternalBannerOptions()?.bannerSize
                        val (width, height) = when {
                            bannerSize == BannerSize.MREC -> MREC_SIZE
                            fetchOptions.isTablet -> LEADERBOARD_SIZE
                            else -> BANNER_SIZE
                        }
                        APSAdapter.getSlotLoader()
                            ?.loadAPSBannerSlot(fetchOptions.networkInstanceId, width, height)
                    }
                    Constants.AdType.INTERSTITIAL -> {
                        APSAdapter.getSlotLoader()
                            ?.loadAPSInterstitialSlot(fetchOptions.networkInstanceId)
                    }
                    Constants.AdType.REWARDED ->
                        APSAdapter.getSlotLoader()?.loadAPSRewardedSlot(fetchOptions.networkInstanceId)
                    else -> {
                    }
                }
            }
            // Ready, dirty or still-fetching machines are all returned unchanged, so a repeated
            // request joins the existing fetch.
            return existing
        }
        return super.getStateMachine(fetchStateMap, fetchOptions, timeoutMillis)
    }

    /**
     * Counts a request as cached only in ready state; dirty does not count here, although
     * getBidPrice and getBidFloor still read dirty ads.
     */
    public override fun isRequestCached(fetchStateMachine: AdRequestFsmState): Boolean =
        with(fetchStateMachine) {
            synchronized(this) {
                return if (state == FetchState.ready) {
                    true
                } else false
            }
        }

    /**
     * GDPR consent is not forwarded to APS by this adapter.
     */
    override fun setGdprConsent(consent: Int) {
        // no-op
    }

    public override val areCredentialsAvailable: Boolean
        get() = true

    /**
     * No credential entries are reported, consistent with areCredentialsAvailable always being
     * true.
     */
    override fun getCredentialsInfo(): List<String> = listOf()

    override val allAdTypeCapabilities: EnumSet<Constants.AdType>
        get() = EnumSet.of(
            Constants.AdType.BANNER,
            Constants.AdType.REWARDED,
            Constants.AdType.INTERSTITIAL
        )

    /**
     * Extracts the version between the "aps-android-" prefix and the last dash, e.g.
     * "aps-android-9.7.1-x" gives "9.7.1", then compares it with 9.6.0. If either marker is
     * absent, Kotlin's substring helpers keep the string as it is on that side.
     */
    override val isIntegratedVersionBelowMinimum: TriState
        get() = when (
            Utils.isSemVersionEqualOrGreaterThan(
                marketingVersionSafely.substringAfter("aps-android-")
                    .substringBeforeLast("-"), minimumSupportedVersion
            ).ordinal
        ) {
            // The comparison result is mapped by its ordinal position, so reordering that enum's
            // constants would change the answer silently.
            0 -> TriState.FALSE
            1 -> TriState.TRUE
            2 -> TriState.UNDEFINED
            else -> throw NoWhenBranchMatchedException()
        }

    /**
     * Muting is not forwarded to APS by this adapter.
     */
    override fun muteAdsOnStart(muteAds: Boolean) {
        // no-op
    }

    override val minimumSupportedVersion: String
        get() = "9.6.0"

    /**
     * Sets test mode on the live AdRegistration singleton through reflection when one exists, and
     * through the static enableTesting call only when none has been created yet.
     */
    override fun setTestMode(isTestMode: Boolean) {
        val adRegistration = ReflectionUtils.getStaticFieldValue(
            AdRegistration::class.java.name,
            "adRegistrationInstance"
        ) as AdRegistration?
        if (adRegistration != null) {
            try {
                val adRegistrationClass = adRegistration.javaClass

                val testModeField: Field? = try {
                    adRegistrationClass.getDeclaredField("testMode").apply {
                        isAccessible = true
                        // Any failure on this extra accessibility step is swallowed by runCatching
                        // and does not stop the testMode field from being used.
                        runCatching { Field::class.java.getDeclaredField("accessFlags").isAccessible = true }
                    }
                } catch (e: NoSuchFieldException) {
                    // A missing or inaccessible field leaves testModeField null, so the set below
                    // is skipped and test mode stays unchanged; the stack trace is printed only
                    // while logging is enabled.
                    if (Logger.isEnabled()) {
                        e.printStackTrace()
                    }
                    null
                } catch (e: IllegalAccessException) {
                    if (Logger.isEnabled()) {
                        e.printStackTrace()
                    }
                    null
                }

                // Writes the boolean straight into the instance, bypassing any logic the SDK runs
                // in enableTesting.
                testModeField?.set(adRegistration, isTestMode)
            } catch (e: IllegalAccessException) {
                if (Logger.isEnabled()) {
                    e.printStackTrace()
                }
            }
        } else {
            AdRegistration.enableTesting(isTestMode)
        }
    }

    /**
     * Label resource for the instance id, which this adapter treats as the APS slot UUID.
     */
    override fun getInstanceNameResource(): Int {
        return R.string.fb_ts_network_instance_slot_uuid
    }

    override val hasTestMode: Boolean
        get() = true

    override fun getTestModeInfo(): Pair<String, Boolean> {
        // The flag is read back from the SDK, so it reflects either path taken in setTestMode.
        return Pair("", AdRegistration.isTestMode())
    }

    companion object {
        /**
         * Width to height pairs, destructured by both fetch paths; the leaderboard size is used
         * only for tablets.
         */
        @JvmField
        val LEADERBOARD_SIZE = 728 to 90

        @JvmField
        val BANNER_SIZE = 320 to 50

        /**
         * Used for any request whose banner options ask for MREC, on both phones and tablets.
         */
        @JvmField
        val MREC_SIZE = 300 to 250
    }
}
