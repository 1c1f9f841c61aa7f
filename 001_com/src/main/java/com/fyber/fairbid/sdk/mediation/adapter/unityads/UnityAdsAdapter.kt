/*
 * Adapts the Unity Ads SDK to the mediation framework's NetworkAdapter contract. It reports
 * whether the SDK is on the class path and checks configuration in onInit. onStart then commits
 * mediation and privacy metadata before starting the SDK asynchronously. Ad requests go through
 * performNetworkFetch, which returns a SettableFuture that is completed either at once with a
 * failure or later by a load listener or a banner cached ad. Test mode state is shared by onInit,
 * onStart, setTestMode and getTestModeInfo: testModeActive is what the SDK was started with, and
 * testModeRequested is what was last asked for.
 */
package com.fyber.fairbid.sdk.mediation.adapter.unityads

import android.Manifest
import android.content.Context

import androidx.annotation.Keep

import com.fyber.fairbid.AdapterErrorCode
import com.fyber.fairbid.UnityAdsInitializationListener
import com.fyber.fairbid.UnityAdsLoadListener
import com.fyber.fairbid.UnityAdsApiWrapper
import com.fyber.fairbid.UnityBannerCachedAd
import com.fyber.fairbid.UnityCachedAd
import com.fyber.fairbid.UnityInterstitialCachedAd
import com.fyber.fairbid.UnityRewardedCachedAd
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.unityads.UnityAdsInterceptor
import com.fyber.fairbid.common.concurrency.FutureBinder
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
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.placements.IPlacementsHandler

import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MediationMetaData
import com.unity3d.ads.metadata.MetaData

import java.util.EnumSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

class UnityAdsAdapter
@Keep @JvmOverloads constructor(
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
        placementIdProvider: FetchCacheKeyPlacementIdProvider,
        val apiWrapper: UnityAdsApiWrapper = UnityAdsApiWrapper(),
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

    // The adapter is on board exactly when getAdapterDisabledReason returns null, which happens
    // only when the UnityAds class is found at runtime.
    override fun isOnBoard(): Boolean {
        return getAdapterDisabledReason() == null
    }

    override fun getAdapterDisabledReason(): AdapterDisabledReason? {
        // The SDK is probed by class name through Utils.classExists instead of being referenced
        // directly.
        val sdkTestClass = "com.unity3d.ads.UnityAds"
        return if (Utils.classExists(sdkTestClass)) {
            null
        } else {
            Logger.format(
                "UnityAdsAdapter - %s not 'on board': class %s not " +
                        "found in the class path. Make sure you've declared the Unity Ads " +
                        "dependency correctly.",
                marketingName,
                sdkTestClass
            )
            // This is logged first and then returned, so isOnBoard reports false.
            AdapterDisabledReason.SDK_NOT_INTEGRATED
        }
    }

    override val network: Network get() {
        return Network.UNITYADS
    }

    override val marketingVersion: String get() {
        return UnityAds.getVersion()
    }

    override fun getIconResource(): Int {
        return R.drawable.fb_ic_network_unityads
    }

    override val areCredentialsAvailable: Boolean get() {
        // The same game_id key is required again in onInit, where an empty or missing value makes
        // init throw.
        return !isConfigEmpty("game_id")
    }

    override fun getCredentialsInfo(): List<String> {
        // With no configuration, the Kotlin template renders the null as text, giving "Game ID:
        // null".
        return listOf("Game ID: ${configuration?.getValue("game_id")}")
    }

    override fun getInstanceNameResource(): Int {
        return R.string.fb_ts_network_instance_placement_id
    }

    override val minimumSupportedVersion: String get() {
        return "4.9.2"
    }

    // Only these three formats are offered; any other type that reaches performNetworkFetch is
    // answered with an INTERNAL failure.
    public override val allAdTypeCapabilities: EnumSet<Constants.AdType> get() {
        return EnumSet.of(
            Constants.AdType.INTERSTITIAL,
            Constants.AdType.REWARDED,
            Constants.AdType.BANNER
        )
    }

    // Mute requests are accepted and ignored.
    override fun muteAdsOnStart(mute: Boolean) {}

    override fun getPermissions(): List<String> {
        return listOf(
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET
        )
    }

    override fun getActivities(): List<String> {
        return listOf(
            "com.unity3d.services.ads.adunit.AdUnitActivity",
            "com.unity3d.services.ads.adunit.AdUnitTransparentActivity",
            "com.unity3d.services.ads.adunit.AdUnitTransparentSoftwareActivity",
            "com.unity3d.services.ads.adunit.AdUnitSoftwareActivity"
        )
    }

    // Test mode is applied when the SDK starts; a later change only takes effect after a restart.
    var testModeActive = false
    // This holds the last value passed to setTestMode; it differs from testModeActive only when it
    // was changed after the adapter started.
    var testModeRequested = false

    override fun onInit() {
        val adapterConfig = configuration
        val preferences = adapterStore.preferences

        // The stored preference is checked first. Otherwise the config string is parsed with
        // toBoolean, which is true only for "true" in any case: "TRUE" gives true, "yes" gives
        // false, and a null configuration yields null, which also gives false.
        testModeActive = when {
            preferences.getBoolean("test_mode_enabled", false) -> true
            adapterConfig?.optValue("test_mode", "false").toBoolean() -> true
            else -> false
        }
        // Both flags start equal, so getTestModeInfo shows no restart message until a later
        // setTestMode changes the request.
        testModeRequested = testModeActive

        // These checks run after the test mode fields are set, so the fields hold values even when
        // init throws.
        if (!UnityAds.isSupported()) {
            throw AdapterException(
                AdapterErrorCode.SDK_NOT_FOUND,
                "UnityAds is not supported on this device"
            )
        }
        // isNullOrEmpty covers a missing configuration, a missing key and an empty string alike,
        // all reported as NOT_CONFIGURED.
        if (configuration?.getValue("game_id").isNullOrEmpty()) {
            throw AdapterException(
                AdapterErrorCode.NOT_CONFIGURED,
                "UnityAds Game ID not found"
            )
        }
    }

    override fun isAdapterStartAsync(): Boolean {
        // The start is declared asynchronous, matching onStart, which passes the adapter to
        // UnityAdsInitializationListener instead of waiting for the SDK.
        return true
    }

    override fun onStart() {

        // Set COPPA flag before initializing.
        val metaData = MediationMetaData(context)
        // The name and version identify the mediation layer to the Unity Ads SDK through
        // MediationMetaData.
        metaData.setName("FairBid")
        metaData.setVersion("3.68.1")
        // The flag is true if either condition holds; for example, an adult user with the
        // advertising ID disabled still gets true.
        val nonBehavioral = isAdvertisingIdDisabled || user.isChild
        Logger.debug(
            "UnityAdsAdapter - setting COPPA flag with the value of " + nonBehavioral
        )
        metaData.set("user.nonbehavioral", nonBehavioral)
        // The commit must come before UnityAds.initialize below so that the stored values exist
        // when the SDK starts.
        metaData.commit()

        val gameId = configuration?.getValue("game_id")
        // testModeActive is read only here, which is why setTestMode after start cannot change the
        // running SDK.
        UnityAds.initialize(
                context,
                gameId,
                testModeActive,
                UnityAdsInitializationListener(this@UnityAdsAdapter)
        )

        // SDK debug output follows the framework logger's state at start time.
        UnityAds.setDebugMode(Logger.isEnabled())
    }

    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val adType = fetchOptions.adType
        val instanceId = fetchOptions.networkInstanceId

        // One future is returned on every path; failure paths complete it before returning, and
        // load paths leave it to the listener or cached ad.
        val future = SettableFuture.create<DisplayableFetchResult>()

        // An empty network instance id fails with CONFIGURATION_ERROR without contacting the SDK.
        if (instanceId.isEmpty()) {
            future.set(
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
                    val cachedAd: UnityCachedAd =
                        UnityInterstitialCachedAd(instanceId, activityProvider, executorService)
                    val pmnAd = fetchOptions.pmnAd
                    // A request carrying a pmnAd is answered NO_FILL at once, and no load is
                    // attempted.
                    if (pmnAd != null) {
                        Logger.debug(
                            "UnityAdsInterstitialCachedAd - loadPmn() called. " +
                                    "PMN = $pmnAd"
                        )
                        future.set(
                            DisplayableFetchResult(
                                FetchFailure(
                                    RequestFailure.NO_FILL,
                                    "Unity Ads does not support programmatic " +
                                            "${Constants.AdType.INTERSTITIAL} yet."
                                )
                            )
                        )
                    } else {
                        Logger.debug("UnityAdsInterstitialCachedAd - load() called")
                        // On this path nothing here sets the future; it is completed only through
                        // the UnityAdsLoadListener that receives it with the cached ad.
                        UnityAds.load(
                            cachedAd.instanceId,
                            UnityAdsLoadListener(future, cachedAd)
                        )
                    }
                }
                // Rewarded ads follow the same flow as interstitials, with a
                // UnityRewardedCachedAd.
                Constants.AdType.REWARDED -> {
                    val cachedAd: UnityCachedAd =
                        UnityRewardedCachedAd(instanceId, activityProvider, executorService)
                    val pmnAd = fetchOptions.pmnAd
                    if (pmnAd != null) {
                        Logger.debug(
                            "UnityAdsRewardedCachedAd - loadPmn() called. " +
                                    "PMN = $pmnAd"
                        )
                        future.set(
                            DisplayableFetchResult(
                                FetchFailure(
                                    RequestFailure.NO_FILL, "Unity Ads does not support " +
                                            "programmatic ${Constants.AdType.REWARDED} yet."
                                )
                            )
                        )
                    } else {
                        Logger.debug("UnityAdsRewardedCachedAd - load() called")
                        UnityAds.load(
                            cachedAd.instanceId,
                            UnityAdsLoadListener(future, cachedAd)
                        )
                    }
                }
                Constants.AdType.BANNER -> {
                    // Banners take screenUtils and the UI-thread executor instead of the scheduled
                    // executor, and they load through the cached ad itself rather than
                    // UnityAds.load.
                    val cachedAd =
                        UnityBannerCachedAd(
                            instanceId,
                            screenUtils,
                            activityProvider,
                            uiThreadExecutorService
                        )
                    val pmnAd = fetchOptions.pmnAd
                    if (pmnAd != null) {
                        Logger.debug(
                            "UnityAdsBannerCachedAd - loadPmn() called. PMN = $pmnAd"
                        )
                        future.set(
                            DisplayableFetchResult(
                                FetchFailure(
                                    RequestFailure.NO_FILL,
                                    "Unity Ads does not support programmatic " +
                                            "banners yet."
                                )
                            )
                        )
                    } else {
                        // The banner cached ad receives the future and is the only code on this
                        // path that can complete it.
                        cachedAd.load(future)
                    }
                }
                else -> {
                    // Formats outside the three handled above fail with INTERNAL.
                    future.set(
                        DisplayableFetchResult(
                            FetchFailure(
                                RequestFailure.INTERNAL,
                                "Unknown ad format"
                            )
                        )
                    )
                }
            }
        }

        return future
    }

    override fun setGdprConsent(consent: Int) {
        val metaData = MetaData(context)
        // A consent of 1 stores true and 0 stores false; any other value writes nothing, but the
        // commit below still runs.
        when (consent) {
            1 -> {
                metaData.set("gdpr.consent", true)
            }
            0 -> {
                metaData.set("gdpr.consent", false)
            }
        }
        metaData.commit()
    }

    override fun cpraOptOut(optOut: Boolean) {
        // The base-class handling runs first, and then the CCPA flag is written to Unity metadata.
        super.cpraOptOut(optOut)

        // Set CCPA flag.
        val consent = !optOut
        val metadata = MetaData(context)
        metadata.set("privacy.consent", consent)
        metadata.commit()
    }

    override val hasTestMode: Boolean get() {
        // Tells the framework that this adapter supports toggling test mode.
        return true
    }

    override fun setTestMode(enable: Boolean) {
        testModeRequested = enable
        // Before the adapter has started, and with a missing start state treated as false, the
        // request is applied at once because onStart will read testModeActive. After start, only
        // the request is recorded.
        if (!FutureBinder.getOrDefault(adapterStarted, false)) {
            testModeActive = testModeRequested
        }
    }

    override fun getTestModeInfo(): Pair<String, Boolean> {
        // For example, if the SDK was started with test mode off and setTestMode(true) follows,
        // this returns "In order to enable test mode, the app must be restarted." paired with
        // true. When the two flags match, the message is empty.
        val suggestMessage =
            if (testModeRequested != testModeActive) "In order to ${if (testModeRequested) "enable" else "disable"} test mode, the app must be restarted."
            else ""
        return suggestMessage to testModeRequested
    }

    override val interceptor: AbstractInterceptor get() {
        // Returns the UnityAdsInterceptor object itself rather than a new instance.
        return UnityAdsInterceptor
    }
}
