/*
 * Adapts the Vungle ads SDK to the mediation framework's NetworkAdapter contract and serves as a
 * programmatic (bidding) network. onInit reads and checks the app ID and starts tracking Vungle's
 * own ad activities. onStart applies privacy flags and starts the SDK asynchronously; its success
 * callback replays any stored GDPR and CPRA choices, builds the shared AdConfig and completes the
 * adapter-started future. performNetworkFetch builds a cached ad per ad type and returns a future
 * that the SDK listener callbacks complete later. Interstitial and rewarded fetches read
 * globalConfig, so they rely on start having succeeded first.
 */
package com.fyber.fairbid.sdk.mediation.adapter.vungle

import android.app.Activity
import android.content.Context
import android.text.TextUtils

import androidx.annotation.Keep
import androidx.annotation.StringRes

import com.fyber.fairbid.ActivityLifecycleBase
import com.fyber.fairbid.CachedRewardedAdListener2
import com.fyber.fairbid.ClassExistence
import com.fyber.fairbid.DefaultHolder
import com.fyber.fairbid.PlacementShowController
import com.fyber.fairbid.StartFailureReason
import com.fyber.fairbid.VungleCachedBannerAd
import com.fyber.fairbid.VungleCachedInterstitialAd
import com.fyber.fairbid.VungleCachedRewardedVideoAd
import com.fyber.fairbid.VungleErrorMapper
import com.fyber.fairbid.VungleInterstitialAdListener
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.vungle.VungleInterceptor
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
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
import com.fyber.fairbid.mediation.abstr.FetchConstraintsWhileOnScreen
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.abstr.getBiddingOnlyTestModeInfo
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.ads.PMNAd
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import com.vungle.ads.AdConfig
import com.vungle.ads.InitializationListener
import com.vungle.ads.InterstitialAd
import com.vungle.ads.RewardedAd
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError
import com.vungle.ads.VunglePrivacySettings

import java.lang.ref.SoftReference
import java.util.EnumSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

import kotlin.Pair
import kotlin.jvm.JvmOverloads

/**
 * apiWrapper defaults to the DefaultHolder object and is handed to every cached ad this adapter
 * builds; the other parameters go straight to the base adapter.
 */
class VungleAdapter @JvmOverloads @Keep constructor(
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
    private val apiWrapper: DefaultHolder = DefaultHolder
) : NetworkAdapter(
    context, activityProvider, clockHelper, fetchResultFactory,
    adImageReporter, screenUtils, executorService,
    uiThreadExecutorService, locationProvider, genericUtils,
    deviceUtils, fairBidListenerHandler, placementsHandler, onScreenAdTracker,
    user
), ProgrammaticNetworkAdapter {

    companion object {
        /**
         * Runs on the UI executor from performNetworkFetch. The listener is set before load() so
         * that load callbacks can complete the future, and the SDK ad object is stored on the
         * cached ad so it can be shown later.
         */
        @JvmStatic
        fun loadCachedInterstitial(
            request: FetchOptions,
            adapter: VungleAdapter,
            cachedInterstitialAd: VungleCachedInterstitialAd,
            future: SettableFuture<DisplayableFetchResult>
        ) {
            // A programmatic ad carries bid markup: it is copied onto the cached ad and passed to
            // load(markup); without it, a plain waterfall load() for the placement is made.
            val pmnAd = request.pmnAd
            if (pmnAd != null) {
                Logger.debug("VungleCachedInterstitialAd - loadPmn() called. PMN = $pmnAd")
                cachedInterstitialAd.markup = pmnAd.markup
                val internal = InterstitialAd(
                    cachedInterstitialAd.context,
                    cachedInterstitialAd.instanceId,
                    cachedInterstitialAd.globalConfig
                )
                internal.adListener =
                    VungleInterstitialAdListener(cachedInterstitialAd, future)
                internal.load(cachedInterstitialAd.markup)
                cachedInterstitialAd.ad = internal
            } else {
                Logger.debug("VungleCachedInterstitialAd - load() called")
                val internal = InterstitialAd(
                    cachedInterstitialAd.context,
                    cachedInterstitialAd.instanceId,
                    cachedInterstitialAd.globalConfig
                )
                internal.adListener =
                    VungleInterstitialAdListener(cachedInterstitialAd, future)
                internal.load()
                cachedInterstitialAd.ad = internal
            }
        }

        /**
         * Mirrors loadCachedInterstitial for rewarded ads, using RewardedAd and
         * CachedRewardedAdListener2 as the callback bridge to the future.
         */
        @JvmStatic
        fun loadCachedRewardedVideo(
            request: FetchOptions,
            adapter: VungleAdapter,
            cachedRewardedVideoAd: VungleCachedRewardedVideoAd,
            future: SettableFuture<DisplayableFetchResult>
        ) {
            val pmnAd = request.pmnAd
            if (pmnAd != null) {
                Logger.debug("VungleCachedRewardedVideoAd - loadPmn() called. PMN = $pmnAd")
                cachedRewardedVideoAd.markup = pmnAd.markup
                val internal = RewardedAd(
                    cachedRewardedVideoAd.context,
                    cachedRewardedVideoAd.instanceId,
                    cachedRewardedVideoAd.globalConfig
                )
                internal.adListener =
                    CachedRewardedAdListener2(cachedRewardedVideoAd, future)
                internal.load(cachedRewardedVideoAd.markup)
                cachedRewardedVideoAd.ad = internal
            } else {
                val internal = RewardedAd(
                    cachedRewardedVideoAd.context,
                    cachedRewardedVideoAd.instanceId,
                    cachedRewardedVideoAd.globalConfig
                )
                internal.adListener =
                    CachedRewardedAdListener2(cachedRewardedVideoAd, future)
                internal.load()
                cachedRewardedVideoAd.ad = internal
            }
        }
    }

    /**
     * Latest resumed Vungle ad activity, set and cleared by the lifecycle listener from onInit and
     * read in fullscreenAdClickedAction; the soft reference lets the activity be collected instead
     * of being kept alive here.
     */
    private var currentActivityRef: SoftReference<Activity>? = null

    private lateinit var appId: String
    /**
     * Assigned only in the SDK init success callback; reading it before start succeeds throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var globalConfig: AdConfig

    /**
     * -1 means no GDPR choice has been stored; setGdprConsent acts on 0 and 1 only, so replaying
     * -1 after start changes nothing.
     */
    private var gdprConsent = -1
    /**
     * Null means no CPRA choice has been stored, and the start callback then skips replaying it.
     */
    private var cpraOptOut: Boolean? = null

    override val network = Network.VUNGLE
    override val iconResource = R.drawable.fb_ic_network_liftoff_monetize
    /**
     * Only recorded here and reported through testModeInfo; nothing in this adapter passes it to
     * the SDK.
     */
    private var testMode = false

    override val interceptor: AbstractInterceptor = VungleInterceptor

    /**
     * Tells the base adapter that start finishes later, when the initialization listener completes
     * the adapter-started future.
     */
    override val isAdapterStartAsync: Boolean = true

    override val isOnBoard: Boolean
        get() = ClassExistence.isClassAvailable(
            "com.vungle.ads.VungleAds",
            "classExists(VUNGLE_CLASS_NAME)"
        )
    /**
     * Credentials count as present only when the configuration has a non-empty app_id, the same
     * key onInit requires.
     */
    override val areCredentialsAvailable: Boolean
        get() = !isConfigEmpty("app_id")
    override val credentialsInfo: List<String>
        get() = listOf(
            "App ID: ${
                getConfiguration()?.getValue("app_id")
            }"
        )
    override val marketingVersion: String
        get() = VungleAds.getSdkVersion()
    override val minimumSupportedVersion: String
        get() = "7.1.0"
    @get:StringRes
    override val instanceNameResource: Int
        get() = R.string.fb_ts_network_instance_placement_reference_id
    override val hasTestMode: Boolean
        get() = true
    override val testModeInfo: Pair<String, Boolean>
        get() = getBiddingOnlyTestModeInfo(testMode)

    override fun getAllAdTypeCapabilities(): EnumSet<AdType> = VungleErrorMapper.supportedAdTypes

    /**
     * Fails start with NOT_CONFIGURED when app_id is missing or empty, so onStart can rely on
     * appId being set before it calls VungleAds.init.
     */
    override fun onInit() {
        val appId = getConfiguration()?.getValue("app_id")
        if (appId.isNullOrEmpty()) {
            throw AdapterException(
                StartFailureReason.NOT_CONFIGURED,
                "Vungle App ID not present."
            )
        } else {
            this.appId = appId
        }

        Logger.debug(
            "LiftOffMonetizeAdapter - initAppId() $appId"
        )

        // Verbose SDK log tags are set only when this framework's own logging is enabled.
        if (Logger.isEnabled()) {
            System.setProperty("log.tag.Vungle", "VERBOSE")
            System.setProperty("log.tag.VungleDevice", "VERBOSE")
            System.setProperty("log.tag.VungleDebug", "VERBOSE")
        }

        VungleAds.setIntegrationName(VungleAds.WrapperFramework.fyber, "3.54.0")

        // Keeps a reference to the Vungle ad activity currently shown
        activityProvider.addActivityLifecycleListener(object : ActivityLifecycleBase() {
            override fun onActivityResumed(activity: Activity) {
                if (VungleErrorMapper.vungleActivityClasses.contains(
                        activity.localClassName
                    )
                ) {
                    Logger.warn(
                        "LiftOffMonetizeAdapter [Snoopy] - onActivityResumed: $activity - setting most current ad activity"
                    )
                    currentActivityRef = SoftReference<Activity>(activity)
                }
            }

            override fun onActivityDestroyed(activity: Activity) {
                if (VungleErrorMapper.vungleActivityClasses.contains(
                        activity.localClassName
                    )
                ) {
                    Logger.warn(
                        "LiftOffMonetizeAdapter [Snoopy] - onActivityDestroyed: $activity, clearing the reference"
                    )
                    // Clearing empties the referent but keeps the holder, so a later get() returns
                    // null until another Vungle activity resumes.
                    currentActivityRef?.clear()
                }
            }
        })
    }

    override fun muteAdsOnStart(muted: Boolean) {
        //no-op
    }

    override fun onStart() {
        // Publishing the Android ID is allowed only when the advertising ID is not disabled; both
        // privacy flags are set before init is called.
        val publisAndroidIdFlag: Boolean = !isAdvertisingIdDisabled
        VunglePrivacySettings.setPublishAndroidId(
            publisAndroidIdFlag
        )
        val coppaFlag: Boolean = user.isChild()
        Logger.debug(
            "LiftOffMonetizeAdapter - setting COPPA flag with the value of $coppaFlag"
        )
        VunglePrivacySettings.setCOPPAStatus(coppaFlag)

        val initializationListener: InitializationListener =
            object : InitializationListener {
                // Runs once the SDK is up: the GDPR and CPRA values stored before start are
                // replayed here, then the shared AdConfig is built and the started future is set
                // to true last.
                override fun onSuccess() {
                    Logger.debug("LiftOffMonetizeAdapter - onSuccess()")
                    // For example, setGdprConsent(1) before start stores 1 and this replay then
                    // calls setGDPRStatus(true, ...); a stored -1 leads to no call.
                    setGdprConsent(gdprConsent)
                    cpraOptOut?.let { cpraOptOut(it) }

                    val config = AdConfig()
                    config.adOrientation = 2
                    globalConfig = config

                    getAdapterStarted().set(true)
                }

                override fun onError(vungleError: VungleError) {
                    Logger.error("LiftOffMonetizeAdapter - onError()", vungleError)
                    // Failing the future with the SDK error marks the start as failed for whatever
                    // waits on it.
                    getAdapterStarted().setException(vungleError)
                }
            }

        VungleAds.init(
            context,
            appId,
            initializationListener
        )
    }

    /**
     * The returned future is completed either at once, for a missing placement or an unsupported
     * ad type, or later by the SDK load listeners.
     */
    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val settableFuture = SettableFuture.create<DisplayableFetchResult>()
        val adType = fetchOptions.adType
        val placementId = fetchOptions.networkInstanceId

        // With no placement reference ID nothing is built; the fetch resolves immediately with
        // CONFIGURATION_ERROR.
        if (TextUtils.isEmpty(placementId)) {
            settableFuture[DisplayableFetchResult(
                FetchFailure(
                    RequestFailure.CONFIGURATION_ERROR, "No placement found."
                )
            )]
            return settableFuture
        }

        when (adType) {
            AdType.BANNER -> {
                // Banners are built and loaded right here on the calling thread, with the UI
                // executor and screen utilities passed in for the cached banner's own use.
                val vungleCachedBannerAd = VungleCachedBannerAd(
                    context,
                    placementId,
                    uiThreadExecutorService,
                    screenUtils,
                    apiWrapper,
                    AdDisplay.newBuilder()
                        .supportsBillableImpressionCallback(true)
                        .build()
                )
                val pmnAd: PMNAd? = fetchOptions.pmnAd
                if (pmnAd != null) {
                    vungleCachedBannerAd.loadPmn(pmnAd, settableFuture)
                } else {
                    vungleCachedBannerAd.load(settableFuture)
                }
            }

            AdType.INTERSTITIAL -> {
                // Each fetch creates a fresh cached interstitial holding the shared globalConfig
                // and an AdDisplay that supports billable impression callbacks.
                val network = VungleCachedInterstitialAd(
                    context,
                    placementId,
                    globalConfig,
                    apiWrapper,
                    AdDisplay.newBuilder()
                        .supportsBillableImpressionCallback(true)
                        .build()
                )

                // Creating and loading the SDK ad object is moved onto the UI thread; the future
                // is still returned at once, before this task runs.
                uiThreadExecutorService.submit {
                    loadCachedInterstitial(
                        fetchOptions,
                        this,
                        network,
                        settableFuture
                    )
                }
            }

            AdType.REWARDED -> {
                val vungleCachedRewardedVideoAd = VungleCachedRewardedVideoAd(
                    context,
                    placementId,
                    globalConfig,
                    apiWrapper,
                    AdDisplay.newBuilder()
                        .supportsBillableImpressionCallback(true)
                        .build()
                )

                uiThreadExecutorService.submit {
                    loadCachedRewardedVideo(
                        fetchOptions,
                        this,
                        vungleCachedRewardedVideoAd,
                        settableFuture
                    )
                }
            }

            else -> {
                // Any ad type other than banner, interstitial or rewarded resolves immediately
                // with an UNKNOWN failure naming the type.
                settableFuture[DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.UNKNOWN, "Unknown ad type - $adType"
                    )
                )]
            }
        }

        return settableFuture
    }

    override fun getPermissions(): List<String> {
        return VungleErrorMapper.requiredPermissions
    }

    override fun getActivities(): List<String> {
        return VungleErrorMapper.vungleActivityClasses
    }

    /**
     * SDK calls are made only after initialization; before that the value is kept and replayed by
     * the start callback. 0 maps to setGDPRStatus(false, ...), 1 to setGDPRStatus(true, ...), and
     * any other value is ignored.
     */
    override fun setGdprConsent(gdprConsent: Int) {
        Logger.debug("LiftOffMonetizeAdapter - setGdprConsent() - $gdprConsent")
        if (isInitialized) {
            when (gdprConsent) {
                0 -> VunglePrivacySettings.setGDPRStatus(false, "1.0.0")
                1 -> VunglePrivacySettings.setGDPRStatus(true, "1.0.0")
            }
        } else {
            Logger.debug(
                "LiftOffMonetizeAdapter - setGdprConsent() - ${marketingName} : (${canonicalName}) " +
                        "does not support setting the GDPR consent before starting. " +
                        "Keeping it for after start..."
            )
            // Only the latest value is kept, so several calls before start leave just the last
            // one.
            this.gdprConsent = gdprConsent
        }
    }

    override fun cpraOptOut(cpraOptOut: Boolean) {
        Logger.debug("LiftOffMonetizeAdapter - cpraOptOut() - $cpraOptOut")

        if (isInitialized) {
            // The flag is inverted: an opt-out of true is sent as setCCPAStatus(false), and false
            // as true.
            VunglePrivacySettings.setCCPAStatus(!cpraOptOut)
        } else {
            Logger.debug(
                "LiftOffMonetizeAdapter - cpraOptOut() - ${marketingName} : (${canonicalName}) " +
                        "does not support setting the CPRA consent before starting. " +
                        "Keeping it for after start..."
            )
            // Stored as non-null so the start callback knows to replay it.
            this.cpraOptOut = cpraOptOut
        }
    }

    /**
     * The bid request carries the network name, the app ID validated in onInit and a bidding token
     * fetched from the SDK on each call.
     */
    override fun getProgrammaticSessionInfo(
        network: NetworkModel,
        mediationRequest: MediationRequest
    ): ProgrammaticSessionInfo {
        val biddingToken = VungleAds.getBiddingToken(context)
        return ProgrammaticSessionInfo(
            network.name,
            appId,
            biddingToken
        )
    }

    /**
     * Interstitial, rewarded and banner can each be bid on programmatically; this set is
     * independent of the non-programmatic one in getAllAdTypeCapabilities.
     */
    override fun getAllProgrammaticAdTypeCapabilities(): EnumSet<AdType> {
        return EnumSet.of(AdType.INTERSTITIAL, AdType.REWARDED, AdType.BANNER)
    }

    /**
     * Returns BANNER_INSTANCE as this adapter's fetch constraint while one of its programmatic ads
     * is on screen.
     */
    override fun programmaticFetchConstraintsWhileShowing(): FetchConstraintsWhileOnScreen {
        return FetchConstraintsWhileOnScreen.BANNER_INSTANCE
    }

    override fun setTestMode(testMode: Boolean) {
        this.testMode = testMode
    }

    /**
     * The activity passed in is ignored; the base click handling gets the tracked Vungle ad
     * activity instead, which is null if none has resumed since start or if its reference was
     * cleared.
     */
    override fun fullscreenAdClickedAction(
        adType: AdType,
        placementShow: PlacementShowController,
        activity: Activity?
    ) {
        val finalActivity = currentActivityRef?.get()

        Logger.warn(
            "LiftOffMonetizeAdapter [Snoopy] - disregard the global activity," +
                    " use the one intercepted here: $finalActivity"
        )

        super.fullscreenAdClickedAction(adType, placementShow, finalActivity)
    }
}
