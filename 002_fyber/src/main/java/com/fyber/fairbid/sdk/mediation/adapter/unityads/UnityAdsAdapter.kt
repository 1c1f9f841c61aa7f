/*
 * Connects the Unity Ads SDK to the mediation framework by extending NetworkAdapter. It reports
 * whether the SDK is usable, checks configuration in onInit and starts the SDK asynchronously in
 * onStart. Each fetch becomes a SettableFuture, which is completed either right away with a
 * failure or later by a load listener or banner wrapper. Test mode is held in two fields: onInit
 * sets both, onStart passes initTestMode to UnityAds.initialize, and setTestMode only changes
 * initTestMode before the start completes. Privacy choices (COPPA, GDPR, CPRA) reach the SDK as
 * metadata objects that are committed after their values are set.
 */
package com.fyber.fairbid.sdk.mediation.adapter.unityads

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.annotation.Keep
import androidx.annotation.StringRes
import com.fyber.fairbid.AdapterDisabledReason
import com.fyber.fairbid.ClassExistence
import com.fyber.fairbid.DefaultBuilder
import com.fyber.fairbid.NoOpHolder
import com.fyber.fairbid.StartFailureReason
import com.fyber.fairbid.UnityAdsInterstitialAd
import com.fyber.fairbid.UnityAdsLoadListener
import com.fyber.fairbid.UnityAdsRewardedCachedAd
import com.fyber.fairbid.UnityBannerCachedAd
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.unityads.UnityAdsInterceptor
import com.fyber.fairbid.common.concurrency.ConcurrencyErrors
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
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MediationMetaData
import com.unity3d.ads.metadata.MetaData
import java.util.EnumSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

/**
 * Network Adapter wrapper class for Unity Ads
 */
class UnityAdsAdapter @Keep @JvmOverloads constructor(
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
    val apiWrapper: NoOpHolder = NoOpHolder()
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
    user
) {

    /**
     * The adapter is on board exactly when getAdapterDisabledReason returns null, that is, when
     * the SDK class is found and the OS level check passes.
     */
    override val isOnBoard: Boolean
        get() = adapterDisabledReason == null

    /**
     * The checks run in order, so a missing SDK class wins. A device below level 19 without the
     * SDK reports SDK_NOT_INTEGRATED, not the OS reason.
     */
    override fun getAdapterDisabledReason(): AdapterDisabledReason? {
        val expectedClassName = "com.unity3d.ads.UnityAds"
        return if (!ClassExistence.classExists("com.unity3d.ads.UnityAds", "classExists(expectedClassName)")) {
            Logger.debug(
                "UnityAdsAdapter - %s not 'on board': " +
                        "class %s not found in the class path. " +
                        "Make sure you've declared the Unity Ads dependency correctly.",
                marketingName,
                expectedClassName
            )
            AdapterDisabledReason.SDK_NOT_INTEGRATED
        } else if (Build.VERSION.SDK_INT < 19) {
            AdapterDisabledReason.MINIMUM_OS_REQUIREMENTS_NOT_MET
        } else {
            null
        }
    }

    override fun getNetwork(): Network = Network.UNITYADS

    /**
     * The version is read from the linked SDK at runtime, so it follows whichever Unity Ads build
     * is on the class path.
     */
    override fun getMarketingVersion(): String = UnityAds.getVersion()

    /**
     * This uses the same game_id key that onInit validates and onStart passes to initialize.
     */
    override val areCredentialsAvailable: Boolean
        get() = !isConfigEmpty("game_id")

    /**
     * With a null configuration the safe call gives null, and the string reads "Game ID: null".
     */
    override fun getCredentialsInfo(): List<String> =
        listOf("Game ID: ${configuration?.getValue("game_id")}")

    override fun getIconResource(): Int = R.drawable.fb_ic_network_unityads

    @StringRes
    override fun getInstanceNameResource(): Int = R.string.fb_ts_network_instance_placement_id

    override fun getMinimumSupportedVersion(): String = "4.9.2"

    override fun getAllAdTypeCapabilities(): EnumSet<Constants.AdType> =
        EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED, Constants.AdType.BANNER)

    override fun muteAdsOnStart(shouldMute: Boolean) {
    }

    override val permissions: List<String>
        get() = listOf(
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET
        )

    override val activities: List<String>
        get() = listOf(
            "com.unity3d.services.ads.adunit.AdUnitActivity",
            "com.unity3d.services.ads.adunit.AdUnitTransparentActivity",
            "com.unity3d.services.ads.adunit.AdUnitTransparentSoftwareActivity",
            "com.unity3d.services.ads.adunit.AdUnitSoftwareActivity"
        )

    // Test mode requested for this adapter
    private var testMode = false

    // Test mode passed to the Unity Ads SDK on initialization
    private var initTestMode = false

    /**
     * The flag is parsed with parseBoolean, so only "true" (in any case) enables test mode. A
     * missing key gives the "false" default. A null configuration yields null, which parseBoolean
     * also treats as false.
     */
    @Throws(AdapterException::class)
    override fun onInit() {
        // get test mode flag
        val testModeEnabled =
                java.lang.Boolean.parseBoolean(configuration?.optValue("test_mode", "false"))
        // Both fields start equal, so getTestModeInfo shows no restart notice until setTestMode
        // changes testMode after the start. Both are set before the checks below, so they keep
        // this value even when onInit throws.
        initTestMode = testModeEnabled
        testMode = testModeEnabled

        // make sure unity supports this device
        if (!UnityAds.isSupported()) {
            throw AdapterException(
                StartFailureReason.SDK_NOT_FOUND,
                "UnityAds is not supported on this device"
            )
        }

        // make sure game id is set
        val gameId = configuration?.getValue("game_id")
        // This rejects a null configuration, a missing value and an empty string. A value of only
        // spaces still passes.
        if (gameId.isNullOrEmpty()) {
            throw AdapterException(
                StartFailureReason.NOT_CONFIGURED,
                "UnityAds Game ID not found"
            )
        }
    }

    /**
     * onStart returns before the SDK finishes. adapterStarted is completed later by the
     * initialization listener.
     */
    override val isAdapterStartAsync: Boolean = true

    override fun onStart() {
        // mediation and privacy settings
        val mediationMetaData = MediationMetaData(context)
        mediationMetaData.setName("FairBid")
        mediationMetaData.setVersion("3.54.0")
        // Non-behavioral mode is forced when either the advertising ID is disabled or the user is
        // a child. For example, an adult user with the advertising ID disabled still gets true.
        val coppa = isAdvertisingIdDisabled || user.isChild
        Logger.debug("UnityAdsAdapter - setting COPPA flag with the value of $coppa")
        mediationMetaData.set("user.nonbehavioral", coppa)
        // The mediation name, version and COPPA flag are committed before UnityAds.initialize is
        // called below.
        mediationMetaData.commit()

        // unity initialization
        val gameId =
            configuration?.getValue("game_id")
        // Success completes adapterStarted with true. Failure logs the error name and message and
        // completes it with false, so callers waiting on the start see the outcome either way.
        val listener = object : IUnityAdsInitializationListener {
            override fun onInitializationComplete() {
                adapterStarted.set(true)
            }

            override fun onInitializationFailed(
                error: UnityAds.UnityAdsInitializationError,
                message: String
            ) {
                Logger.debug("UnityAdsAdapter - Network initialization failed - [${error.name}] \"$message\"")
                adapterStarted.set(false)
            }
        }
        // This passes initTestMode, not testMode, which is why a later test mode change is
        // reported as needing a restart.
        UnityAds.initialize(context, gameId, initTestMode, listener)

        // debug
        val debugMode = Logger.isEnabled()
        // The SDK debug mode follows whether the framework logger is enabled, and it is set after
        // the initialize call.
        UnityAds.setDebugMode(debugMode)
    }

    /**
     * The future is always returned at once. Configuration, PMN and unknown-format failures are
     * set on it synchronously, while real loads complete it later from UnityAdsLoadListener or the
     * banner wrapper.
     */
    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val adType = fetchOptions.adType
        val placementId = fetchOptions.networkInstanceId

        val succeededFuture: SettableFuture<DisplayableFetchResult> = SettableFuture.create()
        // An empty placement ID fails with CONFIGURATION_ERROR without any SDK call.
        if (placementId.isEmpty()) {
            succeededFuture.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.CONFIGURATION_ERROR,
                        "No placement found."
                    )
                )
            )
        } else {
            when (adType) {
                Constants.AdType.INTERSTITIAL -> {
                    // The ad object is built before the PMN check so that its getAdType can fill
                    // the failure message.
                    val unityAdsAd = UnityAdsInterstitialAd(
                        DefaultBuilder.build("newBuilder().build()"),
                        activityProvider,
                        placementId,
                        executorService
                    )
                    val pmnAd = fetchOptions.pmnAd
                    // Any non-null pmnAd resolves the future with NO_FILL, since programmatic
                    // demand is refused for this format.
                    if (pmnAd != null) {
                        Logger.debug("UnityAdsInterstitialCachedAd - loadPmn() called. PMN = $pmnAd")
                        succeededFuture.set(
                            DisplayableFetchResult(
                                FetchFailure(
                                    RequestFailure.NO_FILL,
                                    "Unity Ads does not support programmatic ${unityAdsAd.getAdType()} yet."
                                )
                            )
                        )
                    } else {
                        Logger.debug("UnityAdsInterstitialCachedAd - load() called")
                        // The load is keyed by the ad's placementId. The listener receives both
                        // the future and the ad object, so it can complete the fetch with that ad.
                        UnityAds.load(
                            unityAdsAd.placementId,
                            UnityAdsLoadListener(succeededFuture, unityAdsAd)
                        )
                    }
                }

                Constants.AdType.REWARDED -> {
                    val unityAdsAd = UnityAdsRewardedCachedAd(
                        DefaultBuilder.build("newBuilder().build()"),
                        activityProvider,
                        placementId,
                        executorService
                    )
                    val pmnAd = fetchOptions.pmnAd
                    // This follows the same rule as interstitials: a PMN request gets NO_FILL, and
                    // only a plain request reaches UnityAds.load.
                    if (pmnAd != null) {
                        Logger.debug("UnityAdsRewardedCachedAd - loadPmn() called. PMN = $pmnAd")
                        succeededFuture.set(
                            DisplayableFetchResult(
                                FetchFailure(
                                    RequestFailure.NO_FILL,
                                    "Unity Ads does not support programmatic ${unityAdsAd.getAdType()} yet."
                                )
                            )
                        )
                    } else {
                        Logger.debug("UnityAdsRewardedCachedAd - load() called")
                        UnityAds.load(
                            unityAdsAd.placementId,
                            UnityAdsLoadListener(succeededFuture, unityAdsAd)
                        )
                    }
                }

                Constants.AdType.BANNER -> {
                    // The banner wrapper also takes screenUtils and the UI-thread executor.
                    val unityAdsAd = UnityBannerCachedAd(
                        placementId,
                        screenUtils,
                        activityProvider,
                        uiThreadExecutorService,
                        DefaultBuilder.build("newBuilder().build()")
                    )
                    val pmnAd = fetchOptions.pmnAd
                    if (pmnAd != null) {
                        Logger.debug("UnityAdsBannerCachedAd - loadPmn() called. PMN = $pmnAd")
                        succeededFuture.set(
                            DisplayableFetchResult(
                                FetchFailure(
                                    RequestFailure.NO_FILL,
                                    "Unity Ads does not support programmatic banners yet."
                                )
                            )
                        )
                    } else {
                        // Unlike the full-screen formats, banners are loaded by the wrapper
                        // itself, which completes the future.
                        unityAdsAd.load(succeededFuture)
                    }
                }

                // The UNKNOWN ad type fails with INTERNAL rather than CONFIGURATION_ERROR.
                Constants.AdType.UNKNOWN -> {
                    succeededFuture.set(
                        DisplayableFetchResult(
                            FetchFailure(
                                RequestFailure.INTERNAL,
                                "Unknown ad format"
                            )
                        )
                    )
                }

                else -> {
                }
            }
        }

        return succeededFuture
    }

    /**
     * A state of 0 writes consent false and 1 writes true. Any other value sets nothing, but the
     * metadata is still committed.
     */
    override fun setGdprConsent(state: Int) {
        val metaData = MetaData(context)
        when (state) {
            0 -> {
                metaData.set("gdpr.consent", false)
            }
            1 -> {
                metaData.set("gdpr.consent", true)
            }
        }
        metaData.commit()
    }

    /**
     * The base class handling runs first. Consent is then written as the inverse, so an opt-out of
     * true stores privacy.consent false.
     */
    override fun cpraOptOut(optOut: Boolean) {
        super.cpraOptOut(optOut)
        val metaData = MetaData(context)
        metaData.set("privacy.consent", !optOut)
        metaData.commit()
    }

    override val hasTestMode: Boolean = true

    /**
     * testMode always takes the new value. initTestMode only follows it while adapterStarted, read
     * with false as its default, is not true, so the value is used if initialization has not yet
     * happened.
     */
    override fun setTestMode(testMode: Boolean) {
        this.testMode = testMode
        // before the SDK has started, the new value is also used for initialization
        if (!ConcurrencyErrors.getOrDefault(adapterStarted, false)) {
            initTestMode = testMode
        }
    }

    /**
     * For example, start with test mode off and then call setTestMode(true) after the start.
     * testMode is then true and initTestMode is false, so the result is "In order to enable test
     * mode, the app must be restarted." paired with true. When the two fields are equal, the
     * message is an empty string.
     */
    override fun getTestModeInfo(): Pair<String, Boolean> {
        val restartNotification = if (testMode != initTestMode) {
            "In order to ${if (testMode) "enable" else "disable"} test mode, the app must be restarted."
        } else ""

        return restartNotification to testMode
    }

    override val interceptor: AbstractInterceptor = UnityAdsInterceptor

}
