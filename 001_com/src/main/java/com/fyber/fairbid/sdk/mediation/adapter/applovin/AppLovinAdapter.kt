/*
 * Connects the mediation layer to the AppLovin SDK. It checks that the SDK is on the class path,
 * validates the user and the configured SDK key, starts the shared AppLovin instance, and turns
 * fetch requests into AppLovin loads for banner, rewarded and interstitial ads. onInit must run
 * and succeed before onStart, because it fills the lateinit sdkToken that onStart reads. onStart
 * in turn sets sdk, and performNetworkFetch answers with an internal failure until it is set. The
 * flag from setTestMode is read only at start, and its outcome is kept in initStatus for
 * getTestModeInfo.
 */
package com.fyber.fairbid.sdk.mediation.adapter.applovin

import android.content.Context

import androidx.annotation.Keep

import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.fyber.fairbid.AdapterErrorCode
import com.fyber.fairbid.AppLovinBannerAd
import com.fyber.fairbid.AppLovinBannerFactory
import com.fyber.fairbid.AppLovinInterstitialAdapter
import com.fyber.fairbid.AppLovinRewardedCachedAd
import com.fyber.fairbid.AppLovinSdkHelper
import com.fyber.fairbid.AppLovinTestModeMessages
import com.fyber.fairbid.AppLovinTestModeState
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.applovin.AppLovinInterceptor
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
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

import java.util.EnumSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

class AppLovinAdapter @Keep constructor(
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

    companion object {

        /**
         * Read from the AppLovin SDK's VERSION field by class and field name, with "0" given as
         * the default value.
         */
        val marketingVersion: String = Utils.getValueWithoutInlining("com.applovin.sdk.AppLovinSdk", "VERSION", "0")

        /**
         * Completion callback for SDK initialization. The configuration argument is ignored; only
         * adapterStarted is set to true, which finishes the asynchronous start declared by
         * isAdapterStartAsync.
         */
        fun onSdkInitialized(adapter: AppLovinAdapter, configuration: AppLovinSdkConfiguration) {
            adapter.adapterStarted.set(true)
        }
    }

    /**
     * Read only in onStart, so changing it after start alters what getTestModeInfo reports but not
     * how the SDK was configured.
     */
    private var testMode: Boolean = false
    /**
     * Outcome of the test-mode decision in onStart; it stays NOT_STARTED_YET until onStart has
     * run.
     */
    private var initStatus: AppLovinTestModeState = AppLovinTestModeState.NOT_STARTED_YET

    /**
     * Assigned only by a successful onInit; onStart throws UninitializedPropertyAccessException if
     * it runs without that assignment.
     */
    private lateinit var sdkToken: String
    override val marketingVersion: String get() = Companion.marketingVersion
    /**
     * True exactly when getAdapterDisabledReason returns null, which in the shown code means the
     * AppLovin SDK class was found.
     */
    override fun isOnBoard(): Boolean = getAdapterDisabledReason() == null
    override val network: Network get() = Network.APPLOVIN
    override val allAdTypeCapabilities: EnumSet<Constants.AdType> get() = EnumSet.of(
        Constants.AdType.INTERSTITIAL,
        Constants.AdType.REWARDED,
        Constants.AdType.BANNER
    )

    /**
     * The start counts as complete only when onSdkInitialized sets adapterStarted, not when
     * onStart returns.
     */
    override fun isAdapterStartAsync(): Boolean = true

    override fun getIconResource(): Int = R.drawable.fb_ic_network_applovin
    override fun getInstanceNameResource(): Int = R.string.fb_ts_network_instance_zone_id

    private val sdkHelper = AppLovinSdkHelper()
    /**
     * Null until onStart. Before then muteAdsOnStart does nothing and every fetch fails with an
     * internal error.
     */
    private var sdk: AppLovinSdk? = null
    override fun muteAdsOnStart(shouldMuteAds: Boolean) {
        sdk?.settings?.isMuted = shouldMuteAds
    }

    override val minimumSupportedVersion: String get() = "13.6.0"
    /**
     * Credentials count as available whenever the sdk_key configuration entry is not empty.
     */
    override val areCredentialsAvailable get() = !isConfigEmpty("sdk_key")
    override fun getCredentialsInfo() = listOf("SDK key: ${configuration?.getValue("sdk_key")}")

    /**
     * Returns SDK_NOT_INTEGRATED and logs an error when the AppLovin SDK class is missing;
     * otherwise returns null.
     */
    override fun getAdapterDisabledReason(): AdapterDisabledReason? {
        var reason: AdapterDisabledReason? = null

        if (!Utils.classExists("com.applovin.sdk.AppLovinSdk")) {
            Logger.error("AppLovinAdapter - $canonicalName not 'on board': AppLovin SDK not found in the class path.")
            reason = AdapterDisabledReason.SDK_NOT_INTEGRATED
        }
        return reason
    }

    override val interceptor: AbstractInterceptor = AppLovinInterceptor

    @Throws(AdapterException::class)
    override fun onInit() {

        // Either flag alone blocks start, so an adapter with a disabled advertising id never
        // reaches the key check.
        val isNotAllowedToRequestAds = (isAdvertisingIdDisabled || user.isChild)
        Logger.debug("AppLovinAdapter - is user 'age restricted user' ?  (isAdvertisingIdDisabled || user.isChild) -> ($isAdvertisingIdDisabled || ${user.isChild}) -> $isNotAllowedToRequestAds")

        if (isNotAllowedToRequestAds) {
            throw AdapterException(
                AdapterErrorCode.USER_IS_A_CHILD,
                "User is Child. Applovin applovinSdk will not start."
            )
        }

        // Null and empty keys are rejected alike. Past the throw, the smart cast lets sdkKey be
        // stored in the non-null sdkToken.
        val sdkKey = configuration?.getValue("sdk_key")
        if (sdkKey.isNullOrEmpty()) {
            throw AdapterException(
                AdapterErrorCode.NOT_CONFIGURED,
                "Applovin applovinSdk key is missing. Applovin applovinSdk will not start."
            )
        }
        sdkToken = sdkKey
    }

    override fun onStart() {

        // The key from onInit plus a mediation provider and plugin version make up the
        // initialization configuration.
        val configBuilder =
            AppLovinSdkInitializationConfiguration.builder(sdkToken, context).apply {
                setMediationProvider("fyber")
                setPluginVersion("FairBid-3.68.1")
            }

        // The advertising id is looked up even when test mode is off, but it is used only when
        // testMode is true.
        val deviceId = idUtils.getAdvertisingIdInfo(0L)?.advertisingId
        // With testMode true and an id present, that id is registered as a test device and the
        // state is SDK_STARTED_WITH_TEST_MODE_ON. With testMode true but no id, no device is
        // registered and the state is SDK_STARTED_WITH_TEST_MODE_ON_BUT_GAID_NOT_AVAILABLE.
        initStatus = if (testMode) {
            if (deviceId != null) {
                configBuilder.setTestDeviceAdvertisingIds(listOf(deviceId))
                AppLovinTestModeState.SDK_STARTED_WITH_TEST_MODE_ON
            } else {
                AppLovinTestModeState.SDK_STARTED_WITH_TEST_MODE_ON_BUT_GAID_NOT_AVAILABLE
            }
        } else {
            AppLovinTestModeState.SDK_STARTED_WITH_TEST_MODE_OFF
        }

        val config = configBuilder.build()

        // Inside apply, this is the SDK instance, so the callback names the adapter as
        // this@AppLovinAdapter. Verbose logging follows the adapter's own Logger setting.
        sdk = AppLovinSdk.getInstance(context).apply {
            settings.setVerboseLogging(Logger.isEnabled())
            initialize(config) { sdkConfiguration ->
                onSdkInitialized(this@AppLovinAdapter, sdkConfiguration)
            }
        }
    }


    /**
     * The returned future is completed either here, for early failures, or later by the listener
     * of the ad object created for the requested type.
     */
    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {

        val future = SettableFuture.create<DisplayableFetchResult>()
        // This local val shadows the property, so the rest of the method works with one non-null
        // snapshot of the SDK.
        val sdk = sdk ?: run {
            future.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.INTERNAL,
                        "Applovin SDK wasn't started yet"
                    )
                )
            )
            return future
        }

        with(fetchOptions) {
            // An empty instance id fails every ad type with a configuration error before any SDK
            // call is made.
            if (networkInstanceId.isEmpty()) {
                future.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.CONFIGURATION_ERROR,
                            "No instanceId found."
                        )
                    )
                )
            } else when (adType) {
                Constants.AdType.BANNER -> {
                    // Banners are only loaded while an activity is in the foreground
                    if (activityProvider.getForegroundActivity() != null) {
                        // The banner object receives the future and completes it itself once its
                        // load finishes.
                        AppLovinBannerAd(
                            networkInstanceId,
                            context,
                            screenUtils,
                            sdk,
                            future,
                            uiThreadExecutorService,
                            AdDisplay.newBuilder().build(),
                            AppLovinBannerFactory()
                        ).load()
                    } else {
                        // With no foreground activity, the fetch is reported as skipped rather
                        // than failed.
                        future.set(
                            DisplayableFetchResult(FetchFailure.SKIPPED_NO_ACTIVITY)
                        )
                    }
                }
                Constants.AdType.REWARDED -> {
                    // The cached ad holds the future, and its load listener completes it.
                    val rewardedAd = AppLovinRewardedCachedAd(
                        networkInstanceId,
                        context,
                        sdk,
                        future
                    )
                    val incentivizedInterstitial =
                        AppLovinIncentivizedInterstitial.create(rewardedAd.instanceId, rewardedAd.appLovinSdk)
                    // Preloading starts before the interstitial is stored on rewardedAd, so a
                    // listener callback arriving that early would see the field not yet set.
                    incentivizedInterstitial.preload(rewardedAd.listener)
                    rewardedAd.rewardedAd = incentivizedInterstitial
                }
                Constants.AdType.INTERSTITIAL -> {
                    val interstitialAd = AppLovinInterstitialAdapter(
                        networkInstanceId,
                        context,
                        sdk,
                        future
                    )
                    // The load is requested through the SDK's ad service for the zone, and the
                    // adapter's loadListener completes the future.
                    interstitialAd.applovinSdk.adService.loadNextAdForZoneId(interstitialAd.instanceId, interstitialAd.listener)
                }
                else -> {
                    // Any type outside getAllAdTypeCapabilities ends here with an internal
                    // failure.
                    future.set(
                        DisplayableFetchResult(
                            FetchFailure(RequestFailure.INTERNAL, "Unsupported Creative Type")
                        )
                    )
                }
            }
        }

        return future
    }

    override val hasTestMode get() = true

    /**
     * The message is built from the recorded start state, the current flag and a fresh
     * advertising-id lookup, so it can differ from the conditions at start.
     */
    override fun getTestModeInfo(): Pair<String, Boolean> {
        return AppLovinTestModeMessages.getTestModeMessage(
            initStatus,
            testMode,
            idUtils.getAdvertisingIdInfo(0L)?.advertisingId
        )
    }

    override fun setTestMode(testMode: Boolean) {
        this.testMode = testMode
    }

    override fun getPermissions(): List<String> = listOf(
        "android.permission.ACCESS_NETWORK_STATE",
        "android.permission.INTERNET"
    )

    override fun getActivities(): List<String> = listOf(
        "com.applovin.adview.AppLovinFullscreenActivity",
        "com.applovin.sdk.AppLovinWebViewActivity"
    )

    override fun setGdprConsent(gdprConsent: Int) {
        Logger.debug("AppLovin applovinSdk v. ${marketingVersion}ingVersion called with gdprConsent = $gdprConsent")

        // Any value other than 0 or 1 leaves AppLovin's stored consent untouched.
        when (gdprConsent) {
            0 -> AppLovinPrivacySettings.setHasUserConsent(false, context)
            1 -> AppLovinPrivacySettings.setHasUserConsent(true, context)
        }
    }

    override fun cpraOptOut(optOut: Boolean) {
        Logger.debug("AppLovin applovinSdk v. $marketingVersion called with cpraOptOut = $optOut")
        // The opt-out is forwarded unchanged as AppLovin's do-not-sell flag, whether or not the
        // SDK has started.
        AppLovinPrivacySettings.setDoNotSell(optOut, context)
    }
}
