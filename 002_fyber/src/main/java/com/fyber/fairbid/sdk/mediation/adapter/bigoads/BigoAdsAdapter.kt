/*
 * Plugs the Bigo Ads SDK into the mediation layer as a network adapter that supports programmatic
 * bidding. onInit requires an app_id from configuration. onStart settles test mode, starts the SDK
 * asynchronously and builds the extension JSON that every fetcher receives. Each fetch resolves a
 * placement id (test ids in test mode, otherwise the request's instance id) and hands off to an
 * interstitial, rewarded or banner fetcher; an empty id or an unsupported type gets an
 * already-failed future. The SDK init callback sets adapterStarted, and setTestMode reads that
 * flag to decide whether a change applies now or only after a restart.
 */
package com.fyber.fairbid.sdk.mediation.adapter.bigoads

import android.Manifest
import android.content.Context
import androidx.annotation.Keep
import com.fyber.fairbid.AdFetcher
import com.fyber.fairbid.BigoAdsApiWrapper
import com.fyber.fairbid.BigoBannerAdapter
import com.fyber.fairbid.BigoInterstitialFetcher
import com.fyber.fairbid.BigoRewardedFetcher
import com.fyber.fairbid.ClassExistence
import com.fyber.fairbid.DependencyChecks
import com.fyber.fairbid.StartFailureReason
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.concurrency.valueOrDefault
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants.AdType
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
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import java.util.EnumSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import org.json.JSONObject
import sg.bigo.ads.BigoAdSdk
import sg.bigo.ads.ConsentOptions
import sg.bigo.ads.api.AdConfig

class BigoAdsAdapter @Keep constructor(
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
), ProgrammaticNetworkAdapter {

    init {
        // Checks all fifteen constructor dependencies, each passed alongside its name.
        DependencyChecks.requireNonNullDependencies(
            context, "context",
            activityProvider, "activityProvider",
            clockHelper, "clockHelper",
            fetchResultFactory, "fetchResultFactory",
            adImageReporter, "adImageReporter",
            screenUtils, "screenUtils",
            executorService, "executorService",
            uiThreadExecutorService, "uiThreadExecutorService",
            locationProvider, "locationProvider",
            genericUtils, "genericUtils",
            deviceUtils, "deviceUtils",
            fairBidListenerHandler, "fairBidListenerHandler",
            placementsHandler, "placementsHandler",
            onScreenAdTracker, "onScreenAdTracker",
            user, "user"
        )
    }

    private val sdkHelper: BigoAdsApiWrapper = BigoAdsApiWrapper
    /**
     * Assigned only in onStart, so a fetch that runs before onStart hits Kotlin's uninitialized
     * lateinit exception.
     */
    private lateinit var bigoAdsAdapterFactory: AdRequestConfig
    /**
     * Set from configuration in onInit; onStart replaces it with TEST_APP_ID in test mode, and
     * getProgrammaticSessionInfo reports whichever value is current.
     */
    private lateinit var appId: String
    /**
     * Start is treated as finished only when the SDK init callback sets adapterStarted, not when
     * onStart returns.
     */
    override val isAdapterStartAsync = true
    /**
     * testModeActive is the mode the running session uses; testModePending is the mode most
     * recently requested. They diverge when setTestMode is called after the SDK has started.
     */
    private var testModeActive = false
    private var testModePending = false
    override val permissions: List<String> =
        listOf(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
    override val activities: List<String> = listOf(
        "sg.bigo.ads.ad.splash.AdSplashActivity",
        "sg.bigo.ads.ad.splash.LandscapeAdSplashActivity",
        "sg.bigo.ads.api.AdActivity",
        "sg.bigo.ads.core.mraid.MraidVideoActivity"
    )
    override val network: Network = Network.BIGO_ADS
    override val isMRECSupported: Boolean = true
    override val allAdTypeCapabilities: EnumSet<AdType> = EnumSet.of(
        AdType.INTERSTITIAL,
        AdType.REWARDED,
        AdType.BANNER,
    )
    override val minimumSupportedVersion: String = "4.1.2"
    override val hasTestMode: Boolean = true

    override fun onInit() {
        // A missing configuration and a missing key both fall back to an empty string, so the
        // check below rejects both.
        appId = configuration?.getValue("app_id") ?: ""

        if (appId.isEmpty()) {
            throw AdapterException(
                StartFailureReason.NOT_CONFIGURED,
                "No App Id provided for BigoAds."
            )
        }
    }

    override fun onStart() {
        // Once true, testModeActive stays true here. Otherwise it turns on through the store check
        // or through a "test_mode" value that Kotlin's toBoolean reads as true (case-insensitive
        // "true"); the default "false" leaves it off.
        testModeActive = testModeActive || adapterStore.a() ||
            configuration?.optValue("test_mode", "false")?.toBoolean() == true

        if (testModeActive) {
            // In test mode the SDK starts against the test app, which owns the placement ids in
            // PLACEMENT_IDS.
            appId = TEST_APP_ID
        }

        // Aligning the pending flag with the active one means testModeInfo shows no restart notice
        // right after start.
        testModePending = testModeActive

        // The listener holds this adapter, and the companion's onSdkInitialized marks it started
        // once the SDK reports back.
        val initListener = BigoAdSdk.InitListener { onSdkInitialized(this) }
        val appInfo = AdConfig.Builder()
            .setAppId(appId)
            .build()

        BigoAdSdk.initialize(context, appInfo, initListener)

        // This JSON travels with every ad request through AdRequestConfig. org.json's putOpt skips
        // a null value, so a key can be left out rather than set to null.
        val extJsonString = JSONObject().apply {
            putOpt("mediationName", ADAPTER_NAME)
            putOpt("mediationVersion", "3.54.0")
            putOpt("adapterVersion", marketingVersion)
        }.toString()

        bigoAdsAdapterFactory = AdRequestConfig(
            extJsonString,
            screenUtils
        )
    }

    override val marketingVersion: String
        get() = BigoAdSdk.getSDKVersionName()

    override val isOnBoard
        get() = ClassExistence.isClassAvailable(BIGO_AD_SDK_CLASS, "classExists(\"sg.bigo.ads.BigoAdSdk\")")

    override val areCredentialsAvailable: Boolean
        get() = !isConfigEmpty("app_id")

    override val credentialsInfo: List<String>
        get() = listOf("App Id: ${configuration?.getValue("app_id")}")

    override fun muteAdsOnStart(mute: Boolean) {}

    override fun getProgrammaticSessionInfo(
        network: NetworkModel,
        mediationRequest: MediationRequest
    ): ProgrammaticSessionInfo? {
        // When the SDK yields no bidder token, the result is null and no programmatic session info
        // is offered for this request.
        return BigoAdSdk.getBidderToken()?.let {
            ProgrammaticSessionInfo(network.name, appId, it)
        }
    }

    override val allProgrammaticAdTypeCapabilities: EnumSet<AdType>
        get() = allAdTypeCapabilities

    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        // In test mode the configured instance id is ignored and a built-in test placement is
        // chosen by ad type and load kind.
        val networkInstanceId = when {
            testModeActive -> {
                // The second test id of each pair is used for programmatic loads
                val idIndex = if (fetchOptions.isPmnLoad) 1 else 0
                val testIds = when (fetchOptions.adType) {
                    AdType.INTERSTITIAL -> PLACEMENT_IDS["interstitial"]
                    AdType.REWARDED -> PLACEMENT_IDS["rewarded"]
                    AdType.BANNER ->
                        if (fetchOptions.internalBannerOptions?.bannerSize == BannerSize.MREC) {
                            PLACEMENT_IDS["banner"]
                        } else {
                            PLACEMENT_IDS["mrec"]
                        }
                    else -> null
                }
                // An ad type with no entry gives an empty string, which falls through to the
                // configuration error below.
                testIds?.get(idIndex) ?: ""
            }
            else -> fetchOptions.networkInstanceId
        }

        // An empty id returns a future that is already completed with a failure, so the SDK is
        // never called.
        if (networkInstanceId.isEmpty()) {
            return SettableFuture.create<DisplayableFetchResult>().apply {
                set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.CONFIGURATION_ERROR,
                            "No instanceId found."
                        )
                    )
                )
            }
        }

        val adType = fetchOptions.adType
        return if (listOf(AdType.BANNER, AdType.REWARDED, AdType.INTERSTITIAL).contains(adType)) {
            val adFetcher: AdFetcher = when (adType) {
                AdType.INTERSTITIAL ->
                    BigoInterstitialFetcher(
                        networkInstanceId,
                        bigoAdsAdapterFactory.extJsonString,
                        sdkHelper
                    )
                AdType.REWARDED ->
                    BigoRewardedFetcher(
                        networkInstanceId,
                        bigoAdsAdapterFactory.extJsonString,
                        sdkHelper
                    )
                AdType.BANNER ->
                    BigoBannerAdapter(
                        networkInstanceId,
                        bigoAdsAdapterFactory.extJsonString,
                        bigoAdsAdapterFactory.screenUtils,
                        sdkHelper
                    )
                else -> throw IllegalArgumentException("Cannot provide adapter for type $adType")
            }

            // The fetcher's own future is returned directly, so the caller sees its outcome
            // without further wrapping.
            adFetcher.fetch(fetchOptions)
        } else {
            // Ad types other than the three supported ones, such as native, end here with an
            // INTERNAL failure rather than an exception.
            SettableFuture.create<DisplayableFetchResult>().apply {
                set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.INTERNAL,
                            "Unsupported ad type"
                        )
                    )
                )
            }
        }
    }

    /**
     * Built once in onStart and shared by every fetch, so all fetchers send the same extension
     * JSON and screen utilities.
     */
    private class AdRequestConfig(
        val extJsonString: String,
        val screenUtils: ScreenUtils
    )

    override val iconResource: Int
        get() = R.drawable.fb_ic_bigo_ads

    companion object {
        private const val BIGO_AD_SDK_CLASS = "sg.bigo.ads.BigoAdSdk"

        private const val ADAPTER_NAME = "FairBid"
        private const val TEST_APP_ID = "10182906"

        /**
         * Each test placement id is TEST_APP_ID, a hyphen, and a suffix, so it only matches when
         * the SDK runs under the test app id set in onStart.
         */
        private val PLACEMENT_IDS = mapOf(
            "banner" to arrayOf(
                "$TEST_APP_ID-10156618",
                "$TEST_APP_ID-10026726"
            ),
            "mrec" to arrayOf(
                "$TEST_APP_ID-10151323",
                "$TEST_APP_ID-10192212"
            ),
            "interstitial" to arrayOf(
                "$TEST_APP_ID-10158798",
                "$TEST_APP_ID-10022215"
            ),
            "rewarded" to arrayOf(
                "$TEST_APP_ID-10001431",
                "$TEST_APP_ID-10163778"
            )
        )

        /**
         * Runs from the SDK init listener. After it sets adapterStarted, setTestMode can only
         * change the pending flag.
         */
        fun onSdkInitialized(adapter: BigoAdsAdapter) {
            Logger.debug("BigoAdsAdapter - BigoAdsSdk initialized")
            adapter.adapterStarted.set(true)
        }
    }

    override fun setGdprConsent(gdprStatus: Int) {
        // Only status 1 counts as consent; any other value, such as 0 or -1, sends false to the
        // SDK.
        val gdprConsent = gdprStatus == 1
        BigoAdSdk.setUserConsent(
            context,
            ConsentOptions.GDPR,
            gdprConsent
        )
    }

    override fun cpraOptOut(ccpaOptOut: Boolean) {
        // The base behaviour runs first, then the flag is inverted for the SDK: an opt-out of true
        // sends CCPA consent false.
        super.cpraOptOut(ccpaOptOut)
        BigoAdSdk.setUserConsent(
            context,
            ConsentOptions.CCPA,
            !ccpaOptOut
        )

    }

    override val testModeInfo: Pair<String, Boolean>
        get() {
            var description = ""
            // For example, if test mode was active at start and setTestMode(false) came later,
            // pending is false and active is true, so the text asks for a restart to disable it
            // and the pair's flag is false.
            if (testModePending != testModeActive) {
                description += "In order to " + (if (testModePending) "enable" else "disable") + " the test mode, the app must be restarted."
            }
            // The test-id notice follows the requested mode, so it appears as soon as test mode is
            // requested, even before a restart applies it.
            if (testModePending) {
                if (description.isNotEmpty()) {
                    description += '\n'
                }
                description += "While in test mode, FairBid will use the test ids provided in BigoAds' documentation"
            }

            return Pair(description, testModePending)
        }

    override fun setTestMode(enabled: Boolean) {
        testModePending = enabled
        // Until adapterStarted holds true, the change also applies to the active flag, and
        // onStart's OR then keeps it enabled. After start, only the pending flag moves.
        if (!adapterStarted.valueOrDefault(false)) {
            testModeActive = enabled
        }
    }
}
