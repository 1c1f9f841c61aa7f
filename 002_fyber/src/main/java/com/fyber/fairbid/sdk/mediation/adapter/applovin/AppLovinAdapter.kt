/*
 * Adapts the AppLovin SDK to the NetworkAdapter contract used by mediation. onInit reads a
 * non-empty "sdk_key" into sdkToken, and onStart needs that token: it sets the COPPA flag, obtains
 * the AppLovinSdk instance and stores it in appLovinSdk. performNetworkFetch reports an internal
 * failure until that instance exists. Each rewarded, interstitial or banner fetch hands a
 * SettableFuture to a cached-ad wrapper and returns the future; failures complete it at once.
 * Privacy and test-mode calls write straight into AppLovin's settings, and test mode tracks its
 * first value in shared flags.
 */
package com.fyber.fairbid.sdk.mediation.adapter.applovin

import android.content.Context
import androidx.annotation.Keep
import androidx.annotation.StringRes
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkSettings
import com.fyber.fairbid.AppLovinCachedBannerAd
import com.fyber.fairbid.AppLovinInterstitialCachedAd
import com.fyber.fairbid.AppLovinSdkWrapper
import com.fyber.fairbid.CachedRewardedAd2
import com.fyber.fairbid.ClassExistence
import com.fyber.fairbid.StartFailureReason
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
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import java.util.EnumSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

internal class AppLovinAdapter @Keep constructor(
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
     * Assigned only by onInit, and only a non-empty key; onStart or setTestMode called before it
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var sdkToken: String

    /**
     * Set by onStart, and also by the first setTestMode call that finds a cached id; once it is
     * true, setTestMode no longer touches initialTestMode.
     */
    private var sdkStarted = false
    /**
     * Taken from testMode only by a setTestMode call made while sdkStarted is still false;
     * testModeInfo compares it with testMode to decide whether to add the restart notice.
     */
    private var initialTestMode = false
    /**
     * Latest value given to setTestMode, stored even when no cached id is found.
     */
    private var testMode = false

    override val iconResource: Int
        get() = R.drawable.fb_ic_network_applovin

    private val sdkWrapper = AppLovinSdkWrapper()
    /**
     * Stays null until onStart, so muteAdsOnStart does nothing and fetches fail until then.
     */
    private var appLovinSdk: AppLovinSdk? = null

    override val interceptor: AbstractInterceptor
        get() = AppLovinInterceptor

    override val isOnBoard: Boolean
        get() = ClassExistence.classExists(ADAPTER_SDK_CLASS, "classExists(\"com.applovin.sdk.AppLovinSdk\")")

    override val network: Network
        get() = Network.APPLOVIN

    override val marketingVersion: String
        get() = MARKETING_VERSION

    override val allAdTypeCapabilities: EnumSet<Constants.AdType>
        get() = EnumSet.of(
            Constants.AdType.INTERSTITIAL,
            Constants.AdType.REWARDED,
            Constants.AdType.BANNER
        )

    override fun muteAdsOnStart(muted: Boolean) {
        appLovinSdk?.settings?.isMuted = muted
    }

    override val areCredentialsAvailable: Boolean
        get() = !isConfigEmpty("sdk_key")

    /**
     * A null configuration still yields a string, "SDK key: null", because Kotlin string
     * concatenation accepts null.
     */
    override val credentialsInfo: List<String>
        get() = listOf("SDK key: " + configuration?.getValue("sdk_key"))

    @get:StringRes
    override val instanceNameResource: Int
        get() = R.string.fb_ts_network_instance_zone_id

    override val minimumSupportedVersion: String
        get() = "12.1.0"

    @Throws(AdapterException::class)
    override fun onInit() {
        val sdkKey = configuration?.getValue("sdk_key")
        // Both a null configuration and an empty key end here, so startup stops with
        // NOT_CONFIGURED and sdkToken never holds an empty value.
        if (sdkKey.isNullOrEmpty()) {
            throw AdapterException(
                StartFailureReason.NOT_CONFIGURED,
                "Applovin applovinSdk key is missing. Applovin applovinSdk will not start."
            )
        }
        this.sdkToken = sdkKey
    }

    override fun onStart() {
        // True when either condition holds; for example, an enabled advertising id with isChild
        // true still gives true.
        val coppaFlag =
            isAdvertisingIdDisabled || user.isChild

        Logger.debug("AppLovinAdapter - setting COPPA flag with the value of $coppaFlag")
        // Written before the SDK instance is obtained below, so the flag is already set when
        // fetches start using that instance.
        AppLovinPrivacySettings.setIsAgeRestrictedUser(coppaFlag, context)

        val instance = AppLovinSdk.getInstance(sdkToken, AppLovinSdkSettings(context), context)
        // Verbose logging follows the Logger state here; setTestMode later writes the test-mode
        // value to the instance its own getInstance call returns.
        instance.settings.setVerboseLogging(Logger.isEnabled())
        appLovinSdk = instance

        // Setting this also stops any later setTestMode call from resetting initialTestMode.
        sdkStarted = true
    }


    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val fetchFuture = SettableFuture.create<DisplayableFetchResult>()
        // Local copy so the null check below smart-casts for the rest of the method, even if the
        // field changes.
        val appLovinSdk = appLovinSdk

        if (appLovinSdk == null) { // Sanity check
            fetchFuture.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.INTERNAL,
                        "Applovin SDK wasn't started yet"
                    )
                )
            )
            return fetchFuture
        }

        val instanceId = fetchOptions.networkInstanceId

        // The instance id is used as the zone id for all three ad types, so an empty one is a
        // configuration error.
        if (instanceId.isEmpty()) {
            fetchFuture.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.CONFIGURATION_ERROR, "No instanceId found."
                    )
                )
            )
            return fetchFuture
        }

        // Each branch either starts a load that the wrapper completes through fetchFuture later,
        // or completes fetchFuture now with a failure; the same future is returned either way.
        when (fetchOptions.adType) {
            Constants.AdType.REWARDED -> {
                CachedRewardedAd2(
                    instanceId,
                    context,
                    appLovinSdk,
                    fetchFuture,
                    AdDisplay.newBuilder().build()
                ).apply {
                    // The ad is created for the zone, preloaded with the wrapper's listener, and
                    // kept on the wrapper's ad property.
                    val ad = AppLovinIncentivizedInterstitial.create(instanceId, appLovinSdk)
                    ad.preload(this.adListener)
                    this.ad = ad
                }
            }
            Constants.AdType.INTERSTITIAL -> {
                AppLovinInterstitialCachedAd(
                    instanceId,
                    context,
                    appLovinSdk,
                    fetchFuture,
                    AdDisplay.newBuilder().build()
                ).apply {
                    // Inside apply, applovinSdk is the wrapper's own property, not the local
                    // appLovinSdk; the next ad for the zone is loaded into the wrapper's listener.
                    applovinSdk.adService.loadNextAdForZoneId(instanceId, adListener)
                }
            }
            Constants.AdType.BANNER -> {
                // The foreground activity is only checked for presence, not passed to the banner;
                // with none, the fetch fails with NO_FOREGROUND_ACTIVITY.
                activityProvider.getForegroundActivity().let { foregroundActivity ->
                    if (foregroundActivity != null) {
                        AppLovinCachedBannerAd(
                            instanceId,
                            context,
                            screenUtils,
                            appLovinSdk,
                            fetchFuture,
                            uiThreadExecutorService,
                            AdDisplay.newBuilder().build(),
                            AppLovinCachedBannerAd.DefaultBannerAdFactory()
                        ).load()
                    } else {
                        fetchFuture.set(
                            DisplayableFetchResult(
                                FetchFailure.NO_FOREGROUND_ACTIVITY
                            )
                        )
                    }
                }
            }
            else -> {
                // Reached by any ad type outside the three listed in allAdTypeCapabilities.
                fetchFuture.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.INTERNAL, "Unsupported Creative Type"
                        )
                    )
                )
            }
        }
        return fetchFuture
    }

    override val hasTestMode: Boolean
        get() = true

    override val testModeInfo: Pair<String, Boolean>
        get() {
            // The key from idUtils.findCachedAd(0L) serves as the Google ad id; a null result
            // selects the unavailable message.
            val gaid = idUtils.findCachedAd(0L)?.key

            val infoMessage = if (gaid != null) {
                val test = "google Ad Id: " + gaid
                // Trace: setTestMode(true) before onStart sets initialTestMode and testMode to
                // true. A later setTestMode(false) leaves initialTestMode at true, so the message
                // asks for a restart to disable test mode.
                if (initialTestMode == testMode) {
                    test
                } else {
                    test + " \nIn order to " + (if (testMode) "enable" else "disable") + " test mode, the app must be restarted."
                }
            } else {
                "Gaid is not available yet or is not accessible on this device, test mode will not work"
            }

            return Pair(infoMessage, testMode)
        }

    override fun setTestMode(testMode: Boolean) {
        this.testMode = testMode

        // Without a cached id, only testMode is stored; no AppLovin settings are written and
        // initialTestMode stays as it was.
        val gaid = idUtils.findCachedAd(0L)?.key

        if (gaid != null) {
            // Enabling registers this single id as a test device; disabling passes an empty list.
            val ids = if (testMode) listOf(gaid) else emptyList()

            // Reads sdkToken, so this throws if onInit has not yet succeeded.
            val appLovinSdk = AppLovinSdk.getInstance(sdkToken, AppLovinSdkSettings(context), context)
            appLovinSdk.settings.setVerboseLogging(testMode)
            appLovinSdk.settings.setTestDeviceAdvertisingIds(ids)

            // Only the first call that gets here before onStart records the baseline test mode;
            // setting sdkStarted makes later calls skip this.
            if (!sdkStarted) {
                this.initialTestMode = this.testMode
                this.sdkStarted = true
            }
        }
    }

    override val permissions: List<String>
        get() = listOf(
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.INTERNET"
        )

    override val activities: List<String>
        get() = listOf(
            "com.applovin.adview.AppLovinFullscreenActivity",
            "com.applovin.sdk.AppLovinWebViewActivity"
        )

    override fun setGdprConsent(gdprConsent: Int) {
        Logger.debug("AppLovin applovinSdk v. $marketingVersion" + "ingVersion called with gdprConsent = $gdprConsent")
        // Only 0 and 1 change consent; any other value, such as -1, leaves AppLovin's consent
        // setting untouched.
        when (gdprConsent) {
            0 ->
                AppLovinPrivacySettings.setHasUserConsent(false, context)
            1 ->
                AppLovinPrivacySettings.setHasUserConsent(true, context)
        }
    }

    override fun cpraOptOut(optOut: Boolean) {
        Logger.debug("AppLovin applovinSdk v. $marketingVersion called with cpraOptOut = $optOut")
        // The CPRA opt-out is passed on as AppLovin's do-not-sell flag.
        AppLovinPrivacySettings.setDoNotSell(optOut, context)
    }

    /**
     * Maps AppLovin integer error codes to RequestFailure values; for example,
     * fromErrorCode(-1009) gives NETWORK_ERROR, and an unlisted code such as 42 gives UNKNOWN.
     */
    object ErrorMapper {
        fun fromErrorCode(errorCode: Int): RequestFailure {
            return when (errorCode) {
                204, -300 -> RequestFailure.NO_FILL
                -500, -1001 -> RequestFailure.TIMEOUT
                -1009 -> RequestFailure.NETWORK_ERROR
                -400 -> RequestFailure.REMOTE_ERROR
                -6 -> RequestFailure.CONFIGURATION_ERROR
                -1 -> RequestFailure.UNKNOWN
                else -> RequestFailure.UNKNOWN
            }
        }
    }

    companion object {
        private const val ADAPTER_SDK_CLASS = "com.applovin.sdk.AppLovinSdk"
        /**
         * Read once, when the companion is initialized, from the VERSION field of the AppLovin SDK
         * class, with "0" passed as the default value.
         */
        private val MARKETING_VERSION =
            Utils.getValueWithoutInlining(ADAPTER_SDK_CLASS, "VERSION", "0")
    }
}
