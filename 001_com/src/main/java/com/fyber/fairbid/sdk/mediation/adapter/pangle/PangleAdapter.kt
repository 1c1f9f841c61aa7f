package com.fyber.fairbid.sdk.mediation.adapter.pangle

import android.Manifest
import android.content.Context

import androidx.annotation.Keep

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize
import com.bytedance.sdk.openadsdk.api.bidding.PAGBiddingRequest
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeRequest
import com.fyber.fairbid.AdapterErrorCode
import com.fyber.fairbid.PangleBannerAdapter
import com.fyber.fairbid.PangleBidCallback
import com.fyber.fairbid.PangleConsentHelper
import com.fyber.fairbid.PangleInitCallback
import com.fyber.fairbid.PangleInitializer
import com.fyber.fairbid.PangleInterstitialAdapter
import com.fyber.fairbid.PangleNativeAdListener
import com.fyber.fairbid.PangleRewardedAdapter
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.pangle.PangleInterceptor
import com.fyber.fairbid.common.concurrency.SettableFuture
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
import com.fyber.fairbid.mediation.AdapterDisabledReason
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.FetchCacheKeyPlacementIdProvider
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.abstr.getBiddingOnlyTestModeInfo
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.placements.IPlacementsHandler

import java.util.EnumSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import kotlin.jvm.internal.Ref

/**
 * Connects the Pangle SDK to the mediation framework. onInit reads the app id, onStart starts the
 * SDK asynchronously, performNetworkFetch hands each ad type to its own loader, and
 * getProgrammaticSessionInfo supplies bidding tokens while its caller waits. Consent changes made
 * after start go through the static PAGConfig.setPAConsent.
 */
class PangleAdapter @Keep constructor(context: Context, activityProvider: ActivityProvider,
    clockHelper: Utils.ClockHelper, fetchResultFactory: FetchResult.Factory,
    adImageReporter: IAdImageReporter, screenUtils: ScreenUtils,
    executorService: ScheduledExecutorService,
    uiThreadExecutorService: ExecutorService, locationProvider: LocationProvider,
    genericUtils: Utils, deviceUtils: DeviceUtils,
    fairBidListenerHandler: FairBidListenerHandler, placementsHandler: IPlacementsHandler,
    onScreenAdTracker: OnScreenAdTracker, user: IUser,
    placementIdProvider: FetchCacheKeyPlacementIdProvider) :
    NetworkAdapter(context, activityProvider, clockHelper, fetchResultFactory,
        adImageReporter, screenUtils, executorService, uiThreadExecutorService, locationProvider,
        genericUtils, deviceUtils, fairBidListenerHandler, placementsHandler, onScreenAdTracker,
        user, placementIdProvider), ProgrammaticNetworkAdapter {

    /**
     * True because PAGSdk.init reports back later through PangleInitCallback instead of returning
     * a ready state.
     */
    override fun isAdapterStartAsync() = true
    private val consentHelper = PangleConsentHelper

    override fun getAdapterDisabledReason(): AdapterDisabledReason? {
        // Checks the class path for the SDK entry class by name. Returning null means enabled, and
        // isOnBoard depends on exactly that null.
        return if (!Utils.classExists("com.bytedance.sdk.openadsdk.api.init.PAGSdk")) {
            Logger.error("PangleAdapter - $canonicalName not 'on board': " +
                "class com.bytedance.sdk.openadsdk.api.init.PAGSdk not found in the class path. "+
                "Make sure you've declared the $marketingName dependency.")
            AdapterDisabledReason.SDK_NOT_INTEGRATED
        } else {
            null
        }
    }

    /**
     * Stays null until onInit runs. onStart passes it to the config builder, so onInit must
     * complete first.
     */
    var appId: String? = null

    /**
     * Only checks that the configuration has a non-empty app_id entry. It neither reads nor stores
     * the value.
     */
    override val areCredentialsAvailable: Boolean
        get() = !isConfigEmpty("app_id")

    override fun onInit() {
        appId = configuration?.getValue("app_id")
        // Covers both a missing key and an empty value, so onStart never builds a config without
        // an app id.
        if (appId.isNullOrEmpty()) {
            throw AdapterException(AdapterErrorCode.NOT_CONFIGURED, "$marketingName's app id is not present.")
        }
    }

    override fun onStart() {
        // A new config is built on every onStart call. Multi-process support is off, texture views
        // are on, and the user data JSON names the mediation layer and adapter to the SDK.
        val pangleConfig = PAGConfig.Builder()
            .appId(appId)
            .supportMultiProcess(false)
            .useTextureView(true)
            .setUserData("[" +
                "{\"name\":\"mediation\",\"value\":\"FairBid\"}," +
                "{\"name\":\"adapter_version\",\"value\":\"3.68.1\"}" +
                "]"
            ).apply {
                val isChild = user.isChild
                Logger.debug("PangleAdapter - setting COPPA flag with the value of $isChild")
                // Consent comes from the user's child flag only here: a child gets 0 and any other
                // user gets 1. Later calls to setPersonalizedAdsConsent replace this value.
                setPAConsent(if (!user.isChild) 1 else 0)
            }.build()
        // Returns immediately. Completion or failure is reported to PangleInitCallback, which
        // holds a reference to this adapter.
        PAGSdk.init(
            context, pangleConfig,
            PangleInitCallback(this)
        )
    }

    override fun getPermissions() = listOf(
        Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.WAKE_LOCK
    )

    /**
     * Fully qualified names of the SDK's activity classes, returned to the base class as plain
     * strings.
     */
    override fun getActivities() = listOf(
        "com.bytedance.sdk.openadsdk.activity.single.TTCeilingLandingPageActivity",
        "com.bytedance.sdk.openadsdk.activity.single.TTLandingPageActivity",
        "com.bytedance.sdk.openadsdk.activity.single.TTPlayableLandingPageActivity",
        "com.bytedance.sdk.openadsdk.activity.single.TTVideoLandingPageLink2Activity",
        "com.bytedance.sdk.openadsdk.activity.single.TTAppOpenAdActivity",
        "com.bytedance.sdk.openadsdk.activity.single.TTAppOpenAdTransActivity",
        "com.bytedance.sdk.openadsdk.activity.single.TTRewardVideoActivity",
        "com.bytedance.sdk.openadsdk.activity.single.TTRewardExpressVideoActivity",
        "com.bytedance.sdk.openadsdk.activity.single.TTFullScreenVideoActivity",
        "com.bytedance.sdk.openadsdk.activity.single.TTFullScreenExpressVideoActivity",
        "com.bytedance.sdk.openadsdk.activity.single.TTAdActivity"
    )

    override fun isOnBoard() = getAdapterDisabledReason() == null

    override val network: Network get() = Network.PANGLE

    /**
     * Reads the version from the linked SDK at call time, so it matches whatever SDK build is on
     * the class path.
     */
    override val marketingVersion: String get() = PAGSdk.getSDKVersion()

    private val initializer = PangleInitializer

    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {

        // Declared as var because most branches replace it with the loader's own future. Only the
        // blank-slot and unknown-type paths complete this instance.
        var future: SettableFuture<DisplayableFetchResult> = SettableFuture.create()

        val adType = fetchOptions.adType

        val slotId = fetchOptions.networkInstanceId

        // A blank network instance id, such as "" or "  ", fails at once with a configuration
        // error and never reaches the SDK.
        if (slotId.isBlank()) {
            future.set(
                DisplayableFetchResult(FetchFailure(RequestFailure.CONFIGURATION_ERROR,
                    "Slot Id not found."))
            )
            return future
        }

        when (adType) {
            AdType.REWARDED -> {
                // Each rewarded or interstitial fetch creates a new loader instance, and that
                // loader supplies the returned future.
                future = PangleRewardedAdapter(slotId, context, activityProvider, uiThreadExecutorService,
                    executorService).load(fetchOptions)
            }
            AdType.INTERSTITIAL -> {
                future = PangleInterstitialAdapter(slotId, context, activityProvider,
                    uiThreadExecutorService, executorService).load(fetchOptions)
            }
            AdType.BANNER -> {
                val isTablet = fetchOptions.isTablet
                // Banner sizing is left to PangleBannerAdapter, which receives screenUtils for
                // this.
                future = PangleBannerAdapter(slotId, screenUtils).load(fetchOptions)
            }
            AdType.NATIVE -> {
                // The placement id is converted to a string for the listener, which receives the
                // future and is responsible for completing it when the SDK calls back.
                val fairBidPlacementId = fetchOptions.placement.id.toString()
                Logger.debug("PangleNativeAdLoader - load() called.")
                future = SettableFuture.create()
                val request = PAGNativeRequest()
                // Programmatic loads carry the ad markup
                fetchOptions.pmnAd?.let { request.setAdString(it.markup) }
                PAGNativeAd.loadAd(slotId, request, PangleNativeAdListener(fairBidPlacementId, context, future))
            }
            else -> {
                // Covers any type outside the four handled above. The future is returned already
                // failed.
                future.set(
                    DisplayableFetchResult(
                        FetchFailure(RequestFailure.UNKNOWN, "Unknown ad type - $adType")
                    )
                )
            }
        }

        return future
    }

    override fun setGdprConsent(gdprConsent: Int) {
        // N/A
    }

    override fun setPersonalizedAdsConsent(personalizedAds: Boolean) {
        // The base class runs first, so its own state is updated before the SDK-wide flag changes.
        super.setPersonalizedAdsConsent(personalizedAds)
        Logger.debug("PangleAdapter - Calling the PAGConfig.setPAConsent() with the value of ${if (personalizedAds) 1 else 0}\n" +
            "Original consent value: $personalizedAds")
        // This static call affects the SDK globally, not a single request: true maps to 1 and
        // false maps to 0.
        PAGConfig.setPAConsent(if (personalizedAds) 1 else 0)
    }

    /**
     * Before onInit runs, this reads "App id: null".
     */
    override fun getCredentialsInfo() = listOf("App id: $appId")

    override fun getIconResource(): Int = R.drawable.fb_ic_network_pangle

    override val allAdTypeCapabilities: EnumSet<AdType> get() = AD_TYPE_CAPABILITIES

    /**
     * Left empty, so no mute setting is passed to the SDK.
     */
    override fun muteAdsOnStart(mute: Boolean) {}

    override val minimumSupportedVersion: String get() = "7.9.0.9"

    companion object {

        /**
         * The same set also serves programmatic requests through
         * getAllProgrammaticAdTypeCapabilities.
         */
        private val AD_TYPE_CAPABILITIES: EnumSet<AdType> =
            EnumSet.of(AdType.REWARDED, AdType.INTERSTITIAL, AdType.BANNER, AdType.NATIVE)

    }

    /**
     * Keyed by network instance id and read by getProgrammaticSessionInfo. This class only reads
     * it and never adds entries itself.
     */
    val biddingTokens = ConcurrentHashMap<String, String>()

    override fun getProgrammaticSessionInfo(network: NetworkModel, mediationRequest: MediationRequest):
        ProgrammaticSessionInfo? {

        // The instance id serves as both cache key and slot id. A blank id still triggers a map
        // lookup but skips setSlotId.
        val cacheKey = network.instanceId

        val token = biddingTokens[cacheKey]
        // A cached non-empty token returns at once with no SDK call. A null appId is sent as an
        // empty string.
        if (!token.isNullOrEmpty()) {
            return ProgrammaticSessionInfo(network.name, appId ?: "", token)
        }

        // PangleBidCallback receives this latch and the result holder, which lets this thread wait
        // on the asynchronous token call.
        val latch = CountDownLatch(1)
        // Filled in by the bidding token callback
        val result = Ref.ObjectRef<ProgrammaticSessionInfo?>()

        // Only banner requests carry a size. No size or BANNER gives 320x50, MREC gives 300x250,
        // and other ad types send no size.
        val bannerSize = when {
            network.adType == AdType.BANNER -> when (mediationRequest.internalBannerOptions?.bannerSize) {
                null -> PAGBannerSize(320, 50)
                BannerSize.BANNER, BannerSize.SMART -> PAGBannerSize(320, 50)
                BannerSize.MREC -> PAGBannerSize(300, 250)
            }
            else -> null
        }

        // Runs asynchronously. The callback receives the cache key and network so it can build the
        // session info.
        PAGSdk.getBiddingToken(
            context,
            PAGBiddingRequest().apply {
                if (cacheKey.isNotBlank()) {
                    setSlotId(cacheKey)
                }
                if (bannerSize != null) {
                    setBannerSize(bannerSize)
                }
            },
            PangleBidCallback(this, cacheKey, result, network, latch)
        )

        // Blocks the calling thread for up to 10 seconds. The await result is ignored, so on
        // timeout the method returns whatever result holds, which is null if the callback has not
        // set it.
        latch.await(10, TimeUnit.SECONDS)
        return result.element
    }

    override fun getAllProgrammaticAdTypeCapabilities() = allAdTypeCapabilities

    /**
     * The same shared interceptor object is used by every instance of this adapter.
     */
    override val interceptor: AbstractInterceptor = PangleInterceptor

    override val hasTestMode: Boolean
        get() = true

    /**
     * Reads the flag set through setTestMode, which starts as false.
     */
    override fun getTestModeInfo() = testMode.getBiddingOnlyTestModeInfo()

    /**
     * Changed only by setTestMode. Nothing in this class passes it to the SDK.
     */
    private var testMode = false

    override fun setTestMode(testModeEnabled: Boolean) { testMode = testModeEnabled }

}
