/*
 * Wraps the com.facebook.ads SDK so the mediation framework can drive it as a NetworkAdapter and a
 * ProgrammaticNetworkAdapter. The base class calls isOnBoard to check that the SDK is on the class
 * path and that cleartext traffic is allowed, then onStart to initialise the SDK, then
 * performNetworkFetch for each load. That method builds a banner, interstitial or rewarded ad
 * object, wraps it with an AdDisplay, and leaves a SDK listener to complete the returned
 * SettableFuture. Programmatic loads pass bid markup (pmnAd) into the SDK load config, and
 * getProgrammaticSessionInfo supplies the bidder token for that flow. RequestFailureMapper turns
 * SDK error codes into RequestFailure values.
 */
package com.fyber.fairbid.sdk.mediation.adapter.meta

import android.content.Context
import android.text.TextUtils
import androidx.annotation.Keep
import androidx.annotation.StringRes
import com.facebook.ads.AdError
import com.facebook.ads.AdSettings
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.BidderTokenProvider
import com.facebook.ads.CacheFlag
import com.facebook.ads.InterstitialAd
import com.facebook.ads.RewardedVideoAd
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.MetaCachedInterstitialAd
import com.fyber.fairbid.MetaCachedRewardedVideoAd
import com.fyber.fairbid.MetaInterstitialListener
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.MetaRewardedVideoListener
import com.fyber.fairbid.http.FairBidHttpUtils
import com.fyber.fairbid.AdapterDisabledReason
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
import com.fyber.fairbid.ClassExistence
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import com.fyber.fairbid.MetaCachedBannerAdListener
import com.fyber.fairbid.MetaCachedBannerAd
import java.util.EnumSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

/**
 * Meta aka `Facebook Audience Network` aka `FAN` network adapter.
 */
@Suppress("unused")
class MetaAdapter @Keep constructor(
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

    /**
     * Holds the last result of getAdapterDisabledReason; written both there and in isOnBoard, and
     * null means no blocking reason was found.
     */
    private var adapterDisabledReason: AdapterDisabledReason? = null

    override val iconResource = R.drawable.fb_ic_network_meta

    override val network = Network.META

    /**
     * Reads VERSION_NAME from the SDK's BuildConfig by class and field name rather than by direct
     * reference, passing "0" as the fallback argument.
     */
    override val marketingVersion: String
        get() = Utils.getValueWithoutInlining("com.facebook.ads.BuildConfig", "VERSION_NAME", "0")

    /**
     * Always reports credentials as present and lists none, because the per-instance placement id
     * comes in through FetchOptions.networkInstanceId instead.
     */
    override val areCredentialsAvailable = true

    override fun getCredentialsInfo(): List<String> = emptyList()

    @get:StringRes
    override val instanceNameResource = R.string.fb_ts_network_instance_placement_id

    override val minimumSupportedVersion = "5.10.0"

    override val hasTestMode = true

    /**
     * Before initialisation this yields (null, false) and reads neither preferences nor
     * AdSettings; afterwards it pairs the hashed device id that the SDK keeps in the "FBAdPrefs"
     * preferences with the SDK's current test-mode flag.
     */
    override val testModeInfo: Pair<String?, Boolean>
        get() = if (isInitialized()) {
            val preferences = context.getSharedPreferences("FBAdPrefs", Context.MODE_PRIVATE)
            val hashedDeviceId = preferences.getString("deviceIdHash", null)
            Pair(hashedDeviceId, AdSettings.isTestMode(context))
        } else {
            Pair(null, false)
        }

    /**
     * Enabling registers the hash from the same preferences used by testModeInfo as a test device;
     * disabling clears every registered test device, not only that one.
     */
    override fun setTestMode(enabled: Boolean) {
        if (enabled) {
            val preferences = context.getSharedPreferences("FBAdPrefs", Context.MODE_PRIVATE)
            val hashedDeviceId = preferences.getString("deviceIdHash", null)
            AdSettings.addTestDevice(hashedDeviceId)
        } else {
            AdSettings.clearTestDevices()
        }
    }

    @Throws(AdapterException::class)
    override fun onInit() {
        // Do nothing
    }

    /**
     * SDK initialisation happens here rather than in onInit, which does nothing, so the SDK starts
     * only when the framework starts the adapter.
     */
    override fun onStart() {
        AudienceNetworkAds.initialize(context)
    }

    /**
     * Recomputes the reason on every call and caches it, so the adapter is on board only when
     * neither check below fires.
     */
    override fun isOnBoard(): Boolean {
        adapterDisabledReason = getAdapterDisabledReason()
        return adapterDisabledReason == null
    }

    override fun getAdapterDisabledReason(): AdapterDisabledReason? {
        // Looking the class up by name lets this check run without the adapter failing to load
        // when the SDK dependency is absent.
        if (!ClassExistence.isClassAvailable("com.facebook.ads.InterstitialAd", "classExists(expectedClassName)")) {
            Logger.error("$canonicalName not 'on board': class com.facebook.ads.InterstitialAd not found in the class path. Make sure you've declared the meta dependency.")
            adapterDisabledReason = AdapterDisabledReason.SDK_NOT_INTEGRATED
        }
        // Meta is deemed not on board unless cleartext traffic to localhost is permitted.
        if (!FairBidHttpUtils.isCleartextPermitted("127.0.0.1")){
            Logger.error("$canonicalName not 'on board'.\nMeta performs very poorly when " +
                    "'clearTextTrafficPermitted' is not enabled.\nDeeming Meta not 'on board' to " +
                    "prevent overall poor performance in this integration.\nRead our " +
                    "documentation for more information: \nhttps://docs.example/docs/" +
                    "facebook-audience-network")
            adapterDisabledReason = AdapterDisabledReason.CLEAR_TEXT_PERMITTED_IS_FALSE
        }

        return adapterDisabledReason
    }

    /**
     * Returns the future at once; the failure branches complete it synchronously, while the three
     * ad branches leave completion to the listener attached to the SDK load.
     */
    override fun performNetworkFetch(options: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val adDisplayFuture: SettableFuture<DisplayableFetchResult> = SettableFuture.create()
        val adType: AdType? = options.adType
        val placementId = options.networkInstanceId

        // A null or empty placement id fails with CONFIGURATION_ERROR before any SDK ad object is
        // created.
        if (TextUtils.isEmpty(placementId)) {
            adDisplayFuture.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.CONFIGURATION_ERROR,
                        "No placement found."
                    )
                )
            )

            return adDisplayFuture
        }

        // A null adType falls through to the else branch, so the UNKNOWN failure message then
        // contains "null".
        when (adType) {
            AdType.BANNER -> {
                // Size choice: an MREC request gets RECTANGLE_HEIGHT_250; any other banner gets
                // BANNER_HEIGHT_90 on a tablet and BANNER_HEIGHT_50 otherwise, so a phone standard
                // banner uses the 50 height.
                val adView = AdView(
                    context,
                    placementId,
                    if (options.internalBannerOptions?.bannerSize == BannerSize.MREC) {
                        AdSize.RECTANGLE_HEIGHT_250
                    } else {
                        if (options.isTablet) AdSize.BANNER_HEIGHT_90 else AdSize.BANNER_HEIGHT_50
                    }
                )

                // Banner and interstitial displays enable the billable impression callback; the
                // rewarded display below is built with builder defaults.
                val adDisplay = AdDisplay.newBuilder().supportsBillableImpressionCallback(true)
                    .build()

                val cachedAd = MetaCachedBannerAd(adView, adDisplay)
                val pmnAd = options.pmnAd
                // A non-null pmnAd marks a programmatic load, whose markup is handed to the SDK
                // through withBid; otherwise a plain load is built. Unlike the other ad types, the
                // banner load runs on the calling thread.
                if (pmnAd != null) {
                    Logger.debug("MetaCachedBannerAd - loadPmn() called. PMN = $pmnAd")

                    val listener = MetaCachedBannerAdListener(
                        cachedAd,
                        adDisplayFuture
                    )

                    val loadAdConfig = cachedAd.adView.buildLoadAdConfig().withBid(pmnAd.markup)
                        .withAdListener(listener).build()
                    cachedAd.adView.loadAd(loadAdConfig)
                } else {
                    Logger.debug("MetaCachedBannerAd - load() called")

                    val listener = MetaCachedBannerAdListener(cachedAd, adDisplayFuture)

                    val loadAdConfig =
                        cachedAd.adView.buildLoadAdConfig().withAdListener(listener).build()
                    cachedAd.adView.loadAd(loadAdConfig)
                }
            }

            AdType.INTERSTITIAL -> {
                val interstitialAd = InterstitialAd(context, placementId)

                val adDisplay = AdDisplay.newBuilder()
                    .supportsBillableImpressionCallback(true)
                    .build()

                val metaCachedInterstitialAd = MetaCachedInterstitialAd(interstitialAd, adDisplay)

                // The ad object is built on the calling thread, but loading is submitted to the
                // UI-thread executor, so the future is returned before the load starts.
                uiThreadExecutorService.submit {
                    loadInterstitial(options, metaCachedInterstitialAd, adDisplayFuture)
                }
            }

            AdType.REWARDED -> {
                val rewardedVideoAd = RewardedVideoAd(context, placementId)

                val adDisplay = AdDisplay.newBuilder().build()

                val cachedAd = MetaCachedRewardedVideoAd(rewardedVideoAd, adDisplay)

                // Same hand-off as the interstitial branch: the rewarded load runs later on the
                // UI-thread executor.
                uiThreadExecutorService.submit {
                    loadRewardedVideo(options, cachedAd, adDisplayFuture)
                }
            }

            else ->
                adDisplayFuture.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.UNKNOWN,
                            "Unknown ad type - $adType"
                        )
                    )
                )
        }

        return adDisplayFuture
    }

    /**
     * Android permissions and the SDK activity that this adapter lists as its integration
     * requirements.
     */
    override fun getPermissions(): List<String> =
        listOf(
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.INTERNET"
        )

    override fun getActivities(): List<String> =
        listOf("com.facebook.ads.AudienceNetworkActivity")

    /**
     * Same three ad types as the programmatic set below; EnumSet ignores the order in which they
     * are given.
     */
    override fun getAllAdTypeCapabilities(): EnumSet<AdType> {
        return EnumSet.of(AdType.INTERSTITIAL, AdType.BANNER, AdType.REWARDED)
    }

    /**
     * Consent is not forwarded to the SDK here; only cpraOptOut changes its data-processing
     * settings.
     */
    override fun setGdprConsent(consent: Int) {
        // Do nothing
    }

    /**
     * Returns null when the instance id is empty; otherwise pairs the SDK bidder token with an app
     * id taken from the placement id.
     */
    override fun getProgrammaticSessionInfo(
        network: NetworkModel,
        mediationRequest: MediationRequest
    ): ProgrammaticSessionInfo? {
        val placementId = network.instanceId
        if (!TextUtils.isEmpty(placementId)) {
            val bidderToken = BidderTokenProvider.getBidderToken(context)
            var appId = ""

            // The app id is the text before the first underscore, and only when that underscore is
            // not the first character: "123_456" gives "123", while "123456" and "_456" give an
            // empty app id.
            if (!TextUtils.isEmpty(placementId) && placementId.indexOf('_') > 0) {
                appId = placementId.split("_")[0]
            }

            return ProgrammaticSessionInfo(network.name, appId, bidderToken)
        }
        return null
    }

    /**
     * Mute requests are accepted but not passed to the SDK.
     */
    override fun muteAdsOnStart(muted: Boolean) {
        // Do nothing
    }

    override fun getAllProgrammaticAdTypeCapabilities(): EnumSet<AdType> {
        return EnumSet.of(AdType.INTERSTITIAL, AdType.REWARDED, AdType.BANNER)
    }

    /**
     * Always true, matching the RECTANGLE_HEIGHT_250 branch in performNetworkFetch.
     */
    override fun isMRECSupported(): Boolean {
        return true
    }

    companion object {
        /**
         * Runs on the UI-thread executor; the listener receives both the cached ad and the future
         * so it can complete the fetch from SDK callbacks.
         */
        private fun loadInterstitial(
            fetchOptions: FetchOptions,
            cachedInterstitialAd: MetaCachedInterstitialAd,
            adDisplayFuture: SettableFuture<DisplayableFetchResult>
        ) {
            val pmnAd = fetchOptions.pmnAd
            if (pmnAd != null) {
                Logger.debug("MetaCachedInterstitialAd - loadPmn() called. PMN = $pmnAd")

                val interstitialAdListener = MetaInterstitialListener(
                    cachedInterstitialAd,
                    adDisplayFuture
                )

                // Only programmatic interstitial loads request CacheFlag.ALL; the plain load keeps
                // the SDK's default cache flags.
                val loadAdConfig = cachedInterstitialAd.interstitialAd.buildLoadAdConfig()
                    .withAdListener(interstitialAdListener)
                    .withCacheFlags(CacheFlag.ALL)
                    .withBid(pmnAd.markup).build()
                cachedInterstitialAd.interstitialAd.loadAd(loadAdConfig)
            } else {
                Logger.debug("MetaCachedInterstitialAd - load() called")

                val interstitialAdListener =
                    MetaInterstitialListener(cachedInterstitialAd, adDisplayFuture)

                val loadAdConfig = cachedInterstitialAd.interstitialAd.buildLoadAdConfig()
                    .withAdListener(interstitialAdListener).build()
                cachedInterstitialAd.interstitialAd.loadAd(loadAdConfig)
            }
        }

        /**
         * Same shape as loadInterstitial, but the programmatic branch differs in its config
         * options.
         */
        private fun loadRewardedVideo(
            fetchOptions: FetchOptions,
            cachedRewardedVideoAd: MetaCachedRewardedVideoAd,
            adDisplayFuture: SettableFuture<DisplayableFetchResult>
        ) {
            val pmnAd = fetchOptions.pmnAd
            if (pmnAd != null) {
                Logger.debug("MetaCachedRewardedVideoAd - loadPmn() called. PMN = $pmnAd")

                val listener = MetaRewardedVideoListener(
                    cachedRewardedVideoAd,
                    adDisplayFuture
                )
                // Only programmatic rewarded loads enable fail-on-cache-failure, so there a
                // caching problem should fail the load rather than let it succeed; the plain load
                // keeps the default.
                val loadAdConfig = cachedRewardedVideoAd.rewardedVideoAd.buildLoadAdConfig()
                    .withAdListener(listener)
                    .withFailOnCacheFailureEnabled(true)
                    .withBid(pmnAd.markup).build()
                cachedRewardedVideoAd.rewardedVideoAd.loadAd(loadAdConfig)
            } else {
                Logger.debug("MetaCachedRewardedVideoAd - load() called")

                val listener = MetaRewardedVideoListener(cachedRewardedVideoAd, adDisplayFuture)

                val loadAdConfig = cachedRewardedVideoAd.rewardedVideoAd.buildLoadAdConfig()
                    .withAdListener(listener).build()
                cachedRewardedVideoAd.rewardedVideoAd.loadAd(loadAdConfig)
            }
        }
    }

    /**
     * The base implementation runs first, and then the SDK's data-processing options are set: an
     * opt-out passes the restricted option with two zero arguments, and a withdrawal passes an
     * empty array.
     */
    override fun cpraOptOut(optOut: Boolean) {
        super.cpraOptOut(optOut)

        Logger.debug("Meta - cpraOptOut: $optOut")

        if (optOut) {
            // Limited Data Use
            AdSettings.setDataProcessingOptions(arrayOf("LDU"), 0, 0)
            Logger.debug("AdSettings.setDataProcessingOptions(arrayOf(\"LDU\"), 0, 0)")
        } else if (!optOut) {
            // No options clears the data processing restrictions
            AdSettings.setDataProcessingOptions(arrayOf())
            Logger.debug("AdSettings.setDataProcessingOptions(arrayOf())")
        }
    }

    object RequestFailureMapper {
        @JvmStatic
        fun AdError.toRequestFailure(): RequestFailure =
            when (errorCode) {
                2000 -> RequestFailure.REMOTE_ERROR
                2001 -> RequestFailure.INTERNAL

                1002 -> RequestFailure.NO_FILL

                1001 -> RequestFailure.NO_FILL

                1000 -> RequestFailure.NETWORK_ERROR

                else -> RequestFailure.UNKNOWN
            }
    }
}
