/*
 * Connects FairBid mediation to the BigoAds SDK. The app id is read at init, the SDK is started in
 * onStart, and the adapter counts as started only once the SDK's init callback fires. Fetches are
 * routed by ad type to an interstitial, rewarded or banner loader. Each loader gets the placement
 * id and a JSON string built once in onStart, so onStart must run before any fetch. Test mode
 * swaps in fixed ids and stays fixed from start until restart; later toggles are only recorded for
 * display.
 */
package com.fyber.fairbid.sdk.mediation.adapter.bigoads

import android.Manifest
import android.content.Context
import androidx.annotation.Keep
import com.fyber.fairbid.AdapterErrorCode
import com.fyber.fairbid.BigoAdsApiWrapper
import com.fyber.fairbid.BigoAdsBannerAdapter
import com.fyber.fairbid.BigoInterstitialLoader
import com.fyber.fairbid.BigoRewardedAdLoader
import com.fyber.fairbid.ExtJsonScreenParams
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerSize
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
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.FetchCacheKeyPlacementIdProvider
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
    placementIdProvider,
), ProgrammaticNetworkAdapter {

    private val sdkWrapper = BigoAdsApiWrapper
    /**
     * Built in onStart; reading it earlier throws, because it is lateinit.
     */
    private lateinit var bigoAdsAdapterFactory: ExtJsonScreenParams
    /**
     * Set in onInit from the configuration and replaced in onStart when test mode is active; it is
     * also reported in programmatic session info.
     */
    private lateinit var appId: String

    /**
     * Start is asynchronous: adapterStarted becomes true only from onSdkInitialized, not when
     * onStart returns.
     */
    override fun isAdapterStartAsync() = true

    override fun onInit() {
        // A missing app_id and an empty one are treated alike, and both end in NOT_CONFIGURED.
        appId = configuration?.getValue("app_id") ?: ""
        if (appId.isEmpty()) {
            throw AdapterException(AdapterErrorCode.NOT_CONFIGURED, "No App Id provided for BigoAds.")
        }

    }

    /**
     * testModeActive is the mode the SDK was actually started with; testMode is the latest
     * requested mode, which can differ from it until restart.
     */
    private var testModeActive = false
    private var testMode = false

    override fun onStart() {
        // Test mode turns on if it was already active, if the stored preference is set, or if the
        // config's test_mode reads as true; because of the OR, nothing here can switch it off.
        testModeActive = (testModeActive || adapterStore.preferences.getBoolean(
            "test_mode_enabled",
            false
        ) || configuration?.optValue("test_mode", "false")?.toBoolean() ?: false)
        // The app id must be replaced before initialize so that the SDK starts with the test id.
        if (testModeActive) {
            appId = "10182906"
        }
        testMode = testModeActive
        // The callback only marks the adapter started, through onSdkInitialized.
        val initListener = BigoAdSdk.InitListener { onSdkInitialized(this@BigoAdsAdapter) }

        BigoAdSdk.initialize(
            context,
            AdConfig.Builder().setAppId(appId).build(),
            initListener
        )
        // Its string form is passed to every loader created in performNetworkFetch.
        bigoAdsAdapterFactory =
            ExtJsonScreenParams(
                JSONObject().apply {
                    putOpt("mediationName", "FairBid")
                    putOpt("mediationVersion", "3.68.1")
                    putOpt("adapterVersion", marketingVersion)
                }.toString(),
                screenUtils
            )
    }

    override fun getPermissions(): List<String> =
        listOf(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)

    override fun getActivities(): List<String> =
        listOf(
            "sg.bigo.ads.ad.splash.AdSplashActivity",
            "sg.bigo.ads.ad.splash.LandscapeAdSplashActivity",
            "sg.bigo.ads.api.AdActivity",
            "sg.bigo.ads.core.mraid.MraidVideoActivity"
        )


    /**
     * Detects the SDK by class name, so the check works even when the SDK is not linked.
     */
    override fun isOnBoard(): Boolean = Utils.classExists("sg.bigo.ads.BigoAdSdk")
    override val network: Network = Network.BIGO_ADS
    override val marketingVersion: String
        get() = BigoAdSdk.getSDKVersionName()

    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        // In test mode the configured instance id is ignored. Index 0 serves normal loads and
        // index 1 programmatic loads, so a programmatic rewarded fetch takes the second rewarded
        // entry.
        val instanceId = if (testModeActive) {
            val pmnLoad = if (fetchOptions.isPmnLoad) 1 else 0
            when (fetchOptions.adType) {
                Constants.AdType.INTERSTITIAL -> testPlacementIds["interstitial"]?.getOrNull(
                    pmnLoad
                )
                Constants.AdType.REWARDED -> testPlacementIds["rewarded"]?.getOrNull(pmnLoad)
                // Any size other than BannerSize.BANNER, including missing banner options, picks
                // the mrec ids.
                Constants.AdType.BANNER -> {
                    val placements =
                        if (fetchOptions.internalBannerOptions?.bannerSize == BannerSize.BANNER) {
                            testPlacementIds["banner"]
                        } else {
                            testPlacementIds["mrec"]
                        }
                    placements?.getOrNull(pmnLoad)
                }
                else -> null
            } ?: ""
        } else {
            fetchOptions.networkInstanceId
        }
        // An empty id, whether from config or from a test-mode ad type with no ids, fails at once
        // with an already-completed future and never reaches a loader.
        if (instanceId.isEmpty()) {
            return SettableFuture.create<DisplayableFetchResult>().apply {
                set(
                    DisplayableFetchResult(
                        FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No instanceId found.")
                    )
                )
            }
        }
        return when (fetchOptions.adType) {
            Constants.AdType.BANNER,
            Constants.AdType.REWARDED,
            Constants.AdType.INTERSTITIAL -> {
                val factory = bigoAdsAdapterFactory
                val adLoader = when (fetchOptions.adType) {
                    Constants.AdType.INTERSTITIAL -> BigoInterstitialLoader(
                        instanceId,
                        factory.extJsonString
                    )
                    Constants.AdType.REWARDED -> BigoRewardedAdLoader(
                        instanceId,
                        factory.extJsonString
                    )
                    Constants.AdType.BANNER -> BigoAdsBannerAdapter(
                        instanceId,
                        factory.extJsonString,
                        factory.screenUtils
                    )
                    else -> throw IllegalArgumentException("Cannot provide adapter for type ${fetchOptions.adType}")
                }
                // The loader's future is returned as is, so when it completes is up to the loader.
                adLoader.load(fetchOptions)
            }
            else -> {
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
    }

    override fun setGdprConsent(consentStatus: Int) {
        // Only status 1 grants GDPR consent; every other value is sent as no consent.
        BigoAdSdk.setUserConsent(
            context,
            ConsentOptions.GDPR,
            consentStatus == 1
        )
    }

    override fun cpraOptOut(ccpaOptIn: Boolean) {
        // The base class runs first. The SDK then receives the inverse of the flag as its CCPA
        // consent value, so true here sends false.
        super.cpraOptOut(ccpaOptIn)
        BigoAdSdk.setUserConsent(context, ConsentOptions.CCPA, !ccpaOptIn)
    }

    override val minimumSupportedVersion: String
        get() = "4.1.2"

    override fun getProgrammaticSessionInfo(
        network: NetworkModel,
        mediationRequest: MediationRequest
    ): ProgrammaticSessionInfo? {
        // Without a bidder token the result is null, and no programmatic session info is produced.
        return BigoAdSdk.getBidderToken()?.let {
            ProgrammaticSessionInfo(
                network.name,
                appId,
                it
            )
        }
    }

    /**
     * All three supported types are programmatic, and allAdTypeCapabilities returns this same set.
     */
    override fun getAllProgrammaticAdTypeCapabilities(): EnumSet<Constants.AdType> = EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED, Constants.AdType.BANNER)
    override val isMRECSupported: Boolean = true
    /**
     * Checks the same app_id key that onInit requires.
     */
    override val areCredentialsAvailable: Boolean
        get() = !isConfigEmpty("app_id")

    override fun getCredentialsInfo(): List<String> = listOf("App Id: ${configuration?.getValue("app_id")}")
    override fun getIconResource() = R.drawable.fb_ic_bigo_ads
    override val allAdTypeCapabilities: EnumSet<Constants.AdType>
        get() = allProgrammaticAdTypeCapabilities
    override val hasTestMode = true

    override fun setTestMode(isTestMode: Boolean) {
        testMode = isTestMode
        // While adapterStarted does not read true, the new value still takes effect at onStart.
        // After that only testMode changes, and getTestModeInfo reports the change as needing a
        // restart.
        if (!FutureBinder.getOrDefault(adapterStarted, false)) {
            testModeActive = isTestMode
        }
    }

    override fun getTestModeInfo(): Pair<String, Boolean> {
        // Suppose the adapter started without test mode and setTestMode(true) is then called. The
        // text is the enable-restart message, a newline, then the description. Turning test mode
        // off after starting in it gives only the disable-restart message. With no pending change
        // and test mode off, the text is empty.
        val restartRequiredText = if (testMode != testModeActive) {
            "In order to ${if (testMode) "enable" else "disable"} the test mode, the app must be restarted."
        } else ""
        val testModeDescription =
            "${if (testMode && restartRequiredText.isNotEmpty()) "\n" else ""}While in test mode, FairBid will use the test ids provided in BigoAds' documentation"
        val testModeInfo = if (testMode) "$restartRequiredText$testModeDescription" else restartRequiredText

        return Pair(testModeInfo, testMode)
    }

    override fun muteAdsOnStart(muteAdsOnStart: Boolean) {}

    companion object {
        /**
         * Called from the SDK init listener; setting adapterStarted completes the asynchronous
         * start.
         */
        fun onSdkInitialized(bigoAdsAdapter: BigoAdsAdapter) {
            Logger.debug("BigoAdsAdapter - BigoAdsSdk initialized")
            bigoAdsAdapter.adapterStarted.set(true)
        }

        /**
         * Two ids per format: the first for normal loads and the second for programmatic loads,
         * matching the index chosen in performNetworkFetch.
         */
        @Suppress("SpellCheckingInspection")
        val testPlacementIds = mapOf(
            "banner" to arrayOf("10182906-10156618", "10182906-10026726"),
            "mrec" to arrayOf("10182906-10151323", "10182906-10192212"),
            "interstitial" to arrayOf("10182906-10158798", "10182906-10022215"),
            "rewarded" to arrayOf("10182906-10001431", "10182906-10163778")
        )
    }
}
