/*
 * Connects HyprMX to the mediation layer as a NetworkAdapter. onInit reads the distributor ID from
 * configuration and builds a HyprMXWrapper, and onStart posts SDK initialization to the UI
 * executor. The wrapper is lateinit, so performNetworkFetch, setTestMode and getTestModeInfo throw
 * UninitializedPropertyAccessException if they run before onInit. performNetworkFetch picks a
 * placement ID and hands a SettableFuture to a fetcher kept in a static map keyed by placement ID,
 * with one map per ad type. GDPR and CCPA inputs fold into one status in
 * HyprMXWrapper.CONSENT_STATUS, and startSdk and setTestMode reapply it after each initialize
 * call.
 */
package com.fyber.fairbid.sdk.mediation.adapter.hyprmx

import android.content.Context
import android.text.TextUtils
import androidx.annotation.Keep
import com.fyber.fairbid.AdapterErrorCode
import com.fyber.fairbid.AdsCache
import com.fyber.fairbid.BenchmarkLogger
import com.fyber.fairbid.ClassExistence
import com.fyber.fairbid.HyprMXAdsCache
import com.fyber.fairbid.HyprMXCachedBannerAd
import com.fyber.fairbid.HyprMXCachedInterstitialAd
import com.fyber.fairbid.HyprMXWrapper
import com.fyber.fairbid.HyprmxInitListener
import com.fyber.fairbid.MethodTimingLogger
import com.fyber.fairbid.PlacementRegistry
import com.fyber.fairbid.RewardedFetcher
import com.fyber.fairbid.ads.RequestFailure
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
import com.fyber.fairbid.mediation.abstr.FetchCacheKeyPlacementIdProvider
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.core.HyprMX
import java.util.EnumSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import kotlin.jvm.internal.Ref

internal class HyprmxAdapter @Keep constructor(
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
) : NetworkAdapter(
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

    private lateinit var distributorId: String

    private lateinit var hyprMXWrapper: HyprMXWrapper

    /**
     * Raw GDPR code, with -1 as unset. updateConsentStatus treats only 0 and 1 as answers, so any
     * other code counts like -1.
     */
    private var gdprConsent = -1

    /**
     * Set to 0 by a CPRA opt-out, 1 by an opt-in and back to -1 when the CCPA string is cleared.
     */
    private var ccpaConsent = -1

    override fun onInit() {
        // orEmpty turns a null configuration or a missing key into an empty string, so both cases
        // throw NOT_CONFIGURED below.
        distributorId = configuration?.getValue(DISTRIBUTOR_ID_KEY).orEmpty()
        if (TextUtils.isEmpty(distributorId)) {
            throw AdapterException(AdapterErrorCode.NOT_CONFIGURED, "No Distributor ID for HyprMX.")
        }

        hyprMXWrapper = HyprMXWrapper(
            HyprMX,
            context,
            user,
            distributorId,
            isAdvertisingIdDisabled,
            HyprmxInitListener(this)
        )
    }

    override fun onStart() {
        // These Ref holders are shared with sdkStartTimeMeasurement, so values written here are
        // seen by the logger. Only the start pair is filled in this method, and only when
        // benchmarking is on; otherwise they stay 0 and null.
        val startTime = Ref.LongRef()
        val startThread = Ref.ObjectRef<Thread?>()
        val finishTime = Ref.LongRef()
        val finishThread = Ref.ObjectRef<Thread?>()
        val sdkStartTimeMeasurement = MethodTimingLogger(
            finishTime,
            finishThread,
            "HyprmxAdapter - measuring time to call SDK initialize()…",
            startTime,
            startThread
        )

        // Both branches post the same startSdk call to the UI executor, so initialization never
        // runs on the calling thread. The benchmark branch first records when and from which
        // thread the request was made.
        if (BenchmarkLogger.lazyBenchmark.value) {
            startTime.element = System.currentTimeMillis()
            startThread.element = Thread.currentThread()
            uiThreadExecutorService.execute {
                startSdk(sdkStartTimeMeasurement, this)
            }
        } else {
            uiThreadExecutorService.execute {
                startSdk(sdkStartTimeMeasurement, this)
            }
        }
    }

    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult>
    {
        val settableFuture = SettableFuture.create<DisplayableFetchResult>()

        val adType = fetchOptions.adType

        // In test mode a fixed HyprMX test placement replaces the configured instance ID. An
        // unsupported type gets a non-empty placeholder, so it passes the empty check and fails as
        // UNKNOWN in the else branch below.
        val placementId: String = if (hyprMXWrapper.testMode.get()) {
            when (adType) {
                Constants.AdType.BANNER -> "Test_Android_320x50"
                Constants.AdType.INTERSTITIAL -> "Test_Android_INT"
                Constants.AdType.REWARDED -> "Test_Android_RV"
                else -> "Should never happen™"
            }
        } else {
            fetchOptions.networkInstanceId
        }

        // Outside test mode an empty networkInstanceId lands here, and the future completes at
        // once with CONFIGURATION_ERROR.
        if (placementId.isEmpty()) {
            settableFuture.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.CONFIGURATION_ERROR,
                        "No placement found."
                    )
                )
            )
        } else when (adType) {
            Constants.AdType.INTERSTITIAL -> {
                // A load starts only when AdsCache.loadingAds holds no fetcher for this placement.
                // The new fetcher receives settableFuture and is the one that completes it.
                if (AdsCache.loadingAds[placementId] == null) {
                    val interstitialFetcher = HyprMXCachedInterstitialAd(
                        hyprMXWrapper,
                        settableFuture,
                        placementId,
                        uiThreadExecutorService
                    )
                    interstitialFetcher.startLoad()
                    AdsCache.loadingAds[placementId] = interstitialFetcher
                }
            }
            Constants.AdType.REWARDED -> {
                // Rewarded fetchers are tracked in PlacementRegistry rather than AdsCache. Each ad
                // type has its own map, so one placement ID can be loading as several types at
                // once.
                if (PlacementRegistry.loadingAds[placementId] == null) {
                    val rewardedFetcher = RewardedFetcher(
                        hyprMXWrapper,
                        settableFuture,
                        placementId,
                        uiThreadExecutorService
                    )
                    rewardedFetcher.load()
                    PlacementRegistry.loadingAds[placementId] = rewardedFetcher
                }
            }
            Constants.AdType.BANNER -> {
                // HyprMXAdsCache is both the registry checked here and a dependency passed into
                // the banner fetcher.
                if (HyprMXAdsCache.banners[placementId] == null) {
                    val bannerFetcher =
                        HyprMXCachedBannerAd(
                            hyprMXWrapper, context, settableFuture, placementId, uiThreadExecutorService,
                            HyprMXAdsCache,
                            screenUtils
                        )
                    bannerFetcher.startLoad()
                    HyprMXAdsCache.banners[placementId] = bannerFetcher
                }
            }
            else -> {
                // Any type outside INTERSTITIAL, REWARDED and BANNER fails at once and names the
                // requested type in the message.
                settableFuture.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.UNKNOWN,
                            "Requested an unsupported ad type: $adType"
                        )
                    )
                )
            }
        }

        // Returned at once. Apart from the two failure cases set above, it completes later through
        // the fetcher that holds it.
        return settableFuture
    }

    /**
     * Checks for the HyprMX entry class by name, so the adapter can report the SDK as absent
     * without linking against it.
     */
    override fun isOnBoard(): Boolean = ClassExistence.isClassAvailable(
        "com.hyprmx.android.sdk.core.HyprMX",
        "classExists(...)"
    )

    override val network: Network get() = Network.HYPRMX

    override val marketingVersion: String get() =
        Utils.getValueWithoutInlining(
            "com.hyprmx.android.sdk.utility.HyprMXProperties",
            "version",
            "unknown"
        )

    override val minimumSupportedVersion: String get() = "6.4.1"

    /**
     * Mirrors the onInit check: false whenever distributor_id is empty in configuration.
     */
    override val areCredentialsAvailable: Boolean get() = !isConfigEmpty(DISTRIBUTOR_ID_KEY)

    override fun getPermissions(): List<String> = emptyList()

    override fun getActivities(): List<String> = listOf(
        "com.hyprmx.android.sdk.activity.HyprMXOfferViewerActivity",
        "com.hyprmx.android.sdk.activity.HyprMXRequiredInformationActivity",
        "com.hyprmx.android.sdk.activity.HyprMXNoOffersActivity",
        "com.hyprmx.android.sdk.overlay.HyprMXBrowserActivity"
    )

    override fun getCredentialsInfo(): List<String> = listOf(
        "Distributor ID: ${configuration?.getValue(DISTRIBUTOR_ID_KEY)}",
    )

    /**
     * True because onStart only posts initialization to the UI executor and returns before the SDK
     * has started.
     */
    override fun isAdapterStartAsync(): Boolean = true

    /**
     * Muting on start has no effect for this network.
     */
    override fun muteAdsOnStart(mute: Boolean) {}

    override fun getIconResource(): Int = R.drawable.fb_ic_network_hyprmx

    override val allAdTypeCapabilities: EnumSet<Constants.AdType> get() =
        EnumSet.of(
            Constants.AdType.INTERSTITIAL,
            Constants.AdType.REWARDED,
            Constants.AdType.BANNER
        )

    override fun setGdprConsent(consentCode: Int) {
        gdprConsent = consentCode

        // Each consent change recomputes the combined status from both fields, so the last change
        // never simply overwrites the other source.
        updateConsentStatus()
    }

    override fun clearCcpaString() {
        super.clearCcpaString()

        // Back to unset after the parent clears its CCPA state, so only gdprConsent can decide the
        // result, e.g. GDPR 1 then gives CONSENT_GIVEN.
        ccpaConsent = -1

        updateConsentStatus()
    }

    override fun cpraOptOut(optOut: Boolean) {
        super.cpraOptOut(optOut)

        // An opt-out becomes 0, which outranks a GDPR 1. For example, GDPR 1 with an opt-out gives
        // CONSENT_DECLINED.
        ccpaConsent = if (optOut) 0 else 1

        updateConsentStatus()
    }

    override val hasTestMode: Boolean get() = true

    override fun getTestModeInfo(): kotlin.Pair<String, Boolean> =
        Pair(
            "Using test distributorID and placements from HyprMX",
            hyprMXWrapper.testMode.get()
        )

    /**
     * Repeats startSdk's initialize, COPPA and consent sequence on the calling thread instead of
     * the UI executor. It swaps in the test distributor when enabled, or the configured one when
     * disabled.
     */
    override fun setTestMode(enabled: Boolean) {
        val wrapper = hyprMXWrapper
        val distributor = if (enabled) TEST_DISTRIBUTOR_ID else wrapper.distributorId
        // The flag is set before initialize, so later fetches use the test placements in
        // performNetworkFetch.
        wrapper.testMode.set(enabled)
        // Age-restricted if advertising ID use is disabled or the user is flagged as a child;
        // either one is enough.
        val isAgeRestrictedUser = wrapper.isAdvertisingIdDisabled || wrapper.user.isChild
        Logger.debug("HyprMXAdapter - setting COPPA flag with the value of $isAgeRestrictedUser")
        wrapper.hyprMX.initialize(
            wrapper.context,
            distributor,
            wrapper.hyprMxListener
        )
        wrapper.hyprMX.setAgeRestrictedUser(isAgeRestrictedUser)
        wrapper.hyprMX.setConsentStatus(HyprMXWrapper.CONSENT_STATUS)
    }

    /**
     * A 0 from either source declines consent and wins over a 1 from the other; -1 means unset.
     * For example, GDPR 1 with CCPA 0 gives CONSENT_DECLINED, and both at -1 give
     * CONSENT_STATUS_UNKNOWN. The result is also stored in HyprMXWrapper.CONSENT_STATUS so later
     * initialize calls reapply it.
     */
    private fun updateConsentStatus() {
        val consentValues = setOf(gdprConsent, ccpaConsent)

        val consentStatus = when {
            consentValues.contains(0) -> {
                HyprMXWrapper.CONSENT_STATUS = ConsentStatus.CONSENT_DECLINED
                ConsentStatus.CONSENT_DECLINED
            }
            consentValues.contains(1) -> {
                HyprMXWrapper.CONSENT_STATUS = ConsentStatus.CONSENT_GIVEN
                ConsentStatus.CONSENT_GIVEN
            }
            else -> {
                HyprMXWrapper.CONSENT_STATUS = ConsentStatus.CONSENT_STATUS_UNKNOWN
                ConsentStatus.CONSENT_STATUS_UNKNOWN
            }
        }

        // Calls the HyprMX object directly rather than through the wrapper, so consent can be set
        // before onInit. The stored CONSENT_STATUS is reapplied on the next initialize.
        HyprMX.setConsentStatus(consentStatus)
    }

    companion object {

        /**
         * Lives in the companion and takes the adapter as a parameter. It logs the measured
         * duration first, then initializes and sets the age restriction and stored consent.
         */
        private fun startSdk(sdkStartTimeMeasurement: MethodTimingLogger, adapter: HyprmxAdapter) {
            sdkStartTimeMeasurement.logDuration()

            val hyprMXWrapper = adapter.hyprMXWrapper
            val distributor = hyprMXWrapper.distributorId
            val isAgeRestrictedUser =
                hyprMXWrapper.isAdvertisingIdDisabled || hyprMXWrapper.user.isChild

            fun initializeHyprMXSDK() {
                Logger.debug("HyprMXAdapter - setting COPPA flag with the value of $isAgeRestrictedUser")
                hyprMXWrapper.hyprMX.initialize(
                    hyprMXWrapper.context,
                    distributor,
                    hyprMXWrapper.hyprMxListener
                )
                hyprMXWrapper.hyprMX.setAgeRestrictedUser(isAgeRestrictedUser)
                // Reapplies the last consent computed by updateConsentStatus, so consent given
                // before start reaches the SDK after initialize.
                hyprMXWrapper.hyprMX.setConsentStatus(HyprMXWrapper.CONSENT_STATUS)
            }

            initializeHyprMXSDK()
        }

        private const val DISTRIBUTOR_ID_KEY = "distributor_id"
        /**
         * Used only by setTestMode when test mode is enabled. With test mode off, the configured
         * distributorId is used again.
         */
        private const val TEST_DISTRIBUTOR_ID = "10001905201"
    }
}
