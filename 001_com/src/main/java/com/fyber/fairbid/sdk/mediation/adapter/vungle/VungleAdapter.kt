/*
 * Adapts the Vungle ads SDK to the mediation framework's NetworkAdapter contract. onInit reads the
 * app_id from configuration and must run before onStart, which sets the COPPA flag and starts the
 * SDK with a callback. performNetworkFetch turns fetch options into interstitial, rewarded or
 * banner wrapper objects and posts full-screen loads to the UI-thread executor. Every path
 * completes the returned future, either at once with a failure or later through an ad listener.
 * Privacy calls made before initialization are kept in fields, and bidding tokens are fetched by
 * blocking on a latch until the token callback fires.
 */
package com.fyber.fairbid.sdk.mediation.adapter.vungle

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import androidx.annotation.Keep
import com.fyber.fairbid.AdapterErrorCode
import com.fyber.fairbid.PlacementShow
import com.fyber.fairbid.VungleActivityTracker
import com.fyber.fairbid.VungleAdApiWrapper
import com.fyber.fairbid.VungleErrorMapper
import com.fyber.fairbid.VungleCachedBannerAd
import com.fyber.fairbid.VungleBidTokenCallback
import com.fyber.fairbid.VungleCachedInterstitialAd
import com.fyber.fairbid.VungleCachedRewardedAd
import com.fyber.fairbid.VungleInitializationCallback
import com.fyber.fairbid.CachedInterstitialAdListener
import com.fyber.fairbid.VungleRewardedVideoAdListener
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.vungle.VungleInterceptor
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
import com.fyber.fairbid.mediation.abstr.FetchConstraintsWhileOnScreen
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
import com.vungle.ads.InterstitialAd
import com.vungle.ads.RewardedAd
import com.vungle.ads.VungleAds
import com.vungle.ads.VunglePrivacySettings
import com.vungle.ads.AdConfig
import java.lang.ref.SoftReference
import java.util.EnumSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import kotlin.jvm.internal.Ref

class VungleAdapter @Keep @JvmOverloads constructor(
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
    val apiWrapper: VungleAdApiWrapper = VungleAdApiWrapper.INSTANCE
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

    override val network: Network
        get() = Network.VUNGLE

    /**
     * Assigned only in onInit, from a non-empty app_id. onStart reads it, so calling onStart
     * before onInit throws UninitializedPropertyAccessException.
     */
    lateinit var appId: String

    /**
     * No assignment appears here. Interstitial and rewarded fetches read it, so it must be set
     * before such a fetch or the read throws UninitializedPropertyAccessException.
     */
    lateinit var globalConfig: AdConfig

    /**
     * Held softly so the Activity can still be garbage collected. get() may therefore return null,
     * and fullscreenAdClickedAction passes that null on unchanged.
     */
    var activity: SoftReference<Activity>? = null

    /**
     * -1 means no GDPR value has been stored. setGdprConsent writes the caller's value here only
     * while the adapter is not yet initialized.
     */
    @JvmField
    var gdprConsent: Int = -1
    /**
     * Null until cpraOptOut is called before initialization. It holds the opt-out flag itself, not
     * the inverted value that is later passed to setCCPAStatus.
     */
    var cpraConsent: Boolean? = null
    override fun getIconResource() = R.drawable.fb_ic_network_liftoff_monetize

    override fun getAdapterDisabledReason(): AdapterDisabledReason? {
            // The class check runs on every read. isOnBoard therefore re-evaluates it and logs the
            // error again each time the SDK class is missing.
            return if (Utils.classExists("com.vungle.ads.VungleAds")) {
                null
            } else {
                Logger.error("VungleAdapter - $canonicalName not 'on board': class com.vungle.ads.VungleAds not found in the class path. Make sure you've declared the $marketingName dependency.")
                AdapterDisabledReason.SDK_NOT_INTEGRATED
            }
        }

    override val marketingVersion: String
        get() {
            return VungleAds.getSdkVersion()
        }

    override fun isOnBoard(): Boolean {
        return getAdapterDisabledReason() == null
    }

    /**
     * True when the configuration has a non-empty value under app_id, the same key that onInit
     * requires.
     */
    override val areCredentialsAvailable: Boolean
        get() = !isConfigEmpty("app_id")

    override fun getCredentialsInfo(): List<String> {
        return listOf("App ID: ${configuration?.getValue("app_id")}")
    }

    override fun getInstanceNameResource(): Int {
        return R.string.fb_ts_network_instance_placement_reference_id
    }

    override val minimumSupportedVersion get() = "7.6.0"

    override fun onInit() {
        // Pulling out the App ID
        val configuredAppId = configuration?.getValue("app_id")
        // isNullOrEmpty smart-casts configuredAppId to String in this branch. A null
        // configuration, a missing key and an empty string all end in a NOT_CONFIGURED
        // AdapterException.
        if (!configuredAppId.isNullOrEmpty()) {
            appId = configuredAppId
        } else {
            throw AdapterException(AdapterErrorCode.NOT_CONFIGURED, "Vungle App ID not present.")
        }

        Logger.debug("LiftOffMonetizeAdapter - initAppId() $appId")

        // These system properties raise the Android log levels for the SDK's log tags, and are set
        // only when the framework's own logging is on.
        if (Logger.isEnabled()) {
            // Turns on Vungle-specific internal debugging
            System.setProperty("log.tag.Vungle", "VERBOSE")
            System.setProperty("log.tag.VungleDevice", "VERBOSE")
            System.setProperty("log.tag.VungleDebug", "VERBOSE")
        }
        VungleAds.setIntegrationName(
            "DT",
            "3.68.1"
        )

        activityProvider.addActivityLifecycleCallbacks(
            VungleActivityTracker(
                this
            )
        )
    }

    /**
     * onStart returns before the SDK has finished initializing; VungleInitializationCallback
     * receives the outcome.
     */
    override fun isAdapterStartAsync(): Boolean = true

    override fun getSupportsMultiplePmnLoadsPerPlacement(): Boolean = true

    override fun onStart() {
        val isChildRelatedApp = user.isChild

        Logger.debug("LiftOffMonetizeAdapter - setting COPPA flag with the value of $isChildRelatedApp")

        // The COPPA status is set before VungleAds.init, so the SDK starts with the child flag
        // already in place.
        VunglePrivacySettings.setCOPPAStatus(isChildRelatedApp)

        VungleAds.init(
            context,
            appId,
            VungleInitializationCallback(this),
        )
    }

    override val allAdTypeCapabilities: EnumSet<Constants.AdType> get() = VungleErrorMapper.supportedAdTypes

    override fun muteAdsOnStart(muted: Boolean) {}

    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val result = SettableFuture.create<DisplayableFetchResult>()
        val adType = fetchOptions.adType
        val instanceId = fetchOptions.networkInstanceId

        // A null or empty instance ID fails at once with CONFIGURATION_ERROR and starts no load.
        if (TextUtils.isEmpty(instanceId)) {
            result.set(DisplayableFetchResult(FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No placement found.")))
            return result
        }

        when (adType) {
            Constants.AdType.INTERSTITIAL -> {
                val vungleInterstitialWrapper = VungleCachedInterstitialAd(
                    context, instanceId, globalConfig, apiWrapper
                )
                // The load is posted to the UI-thread executor, and this method returns the
                // still-pending future. VungleInterstitialAdListener completes it later.
                uiThreadExecutorService.submit { loadCachedInterstitial(fetchOptions, this, vungleInterstitialWrapper, result) }
            }
            Constants.AdType.REWARDED -> {
                val vungleRewardedWrapper = VungleCachedRewardedAd(
                    context, instanceId, globalConfig, apiWrapper
                )
                uiThreadExecutorService.submit {
                    loadCachedRewardedVideo(fetchOptions, this, vungleRewardedWrapper, result)
                }
            }
            // Despite its name, settableFuture here is the banner wrapper. It receives the
            // UI-thread executor itself, so the banner load is not posted from this method.
            Constants.AdType.BANNER -> {
                val settableFuture = VungleCachedBannerAd(
                    context, instanceId, uiThreadExecutorService, screenUtils, apiWrapper
                )
                // apply returns its non-null receiver, so the elvis branch runs only when pmnAd is
                // null. A programmatic ad loads from its markup; otherwise a regular load runs.
                fetchOptions.pmnAd?.apply {
                    settableFuture.loadPmn(this, result)
                } ?: settableFuture.load(result)
            }
            else -> {
                result.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.UNKNOWN,
                            "Unknown ad type - $adType"
                        )
                    )
                )
            }
        }
        return result
    }

    override fun getPermissions(): List<String> {
        return VungleErrorMapper.requiredPermissions
    }

    override fun getActivities(): List<String> {
        return VungleErrorMapper.vungleActivityClasses
    }

    override fun setGdprConsent(gdprConsent: Int) {
        Logger.debug("LiftOffMonetizeAdapter - setGdprConsent() - $gdprConsent")

        // Once initialized, the SDK is updated directly: 0 passes false and 1 passes true. Any
        // other value, such as -1, leaves the SDK untouched. Before initialization the value is
        // only stored.
        if (isInitialized) {
            when (gdprConsent) {
                0 -> VunglePrivacySettings.setGDPRStatus(
                    false,
                    "1.0.0"
                )
                1 -> VunglePrivacySettings.setGDPRStatus(
                    true,
                    "1.0.0"
                )
            }
        } else {
            Logger.debug("LiftOffMonetizeAdapter - setGdprConsent() - $marketingName : ($canonicalName) does not support setting the GDPR consent before starting. Keeping it for after start...")
            this.gdprConsent = gdprConsent
        }
    }

    override fun cpraOptOut(optOut: Boolean) {
        Logger.debug("LiftOffMonetizeAdapter - cpraOptOut() - $optOut")

        // The flag is inverted: optOut true sends setCCPAStatus(false), so opting out turns CCPA
        // consent off.
        if (isInitialized) {
            VunglePrivacySettings.setCCPAStatus(!optOut)
        } else {
            Logger.debug("LiftOffMonetizeAdapter - cpraOptOut() - $marketingName : ($canonicalName) does not support setting the CPRA consent before starting. Keeping it for after start...")
            this.cpraConsent = optOut
        }
    }

    override val interceptor: AbstractInterceptor = VungleInterceptor

    override fun getProgrammaticSessionInfo(
        network: NetworkModel,
        mediationRequest: MediationRequest
    ): ProgrammaticSessionInfo? {
        // The latch and the ObjectRef bridge the asynchronous token callback back to this
        // synchronous call. The callback is given both the container to fill and the latch to
        // count down.
        val latch = CountDownLatch(1)

        val bidInfoContainer = Ref.ObjectRef<ProgrammaticSessionInfo?>()

        VungleAds.getBiddingToken(
            context,
            VungleBidTokenCallback(bidInfoContainer, network, this, latch)
        )

        // await is called without a timeout, so the calling thread blocks until the callback
        // counts down. If the callback stored nothing, element is still null and null is returned.
        latch.await()
        return bidInfoContainer.element
    }

    override fun getAllProgrammaticAdTypeCapabilities(): EnumSet<Constants.AdType> =
        EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED, Constants.AdType.BANNER)

    override fun programmaticFetchConstraintsWhileShowing(): FetchConstraintsWhileOnScreen =
        FetchConstraintsWhileOnScreen.BANNER_INSTANCE

    /**
     * Only recorded here. getTestModeInfo reports it through the bidding-only test mode helper.
     */
    @JvmField
    var testMode = false

    override val hasTestMode: Boolean
        get() = true

    override fun getTestModeInfo(): Pair<String?, Boolean> {
        return testMode.getBiddingOnlyTestModeInfo()
    }

    override fun setTestMode(testMode: Boolean) {
        this.testMode = testMode
    }

    override fun fullscreenAdClickedAction(
        adType: Constants.AdType,
        placementShow: PlacementShow,
        activity: Activity?
    ) {
        // The activity argument is ignored in favour of the softly held one. The super call gets
        // null if that reference was never set or has been collected.
        val interceptedActivity = this.activity?.get()
        Logger.warn("LiftOffMonetizeAdapter [Snoopy] - disregard the global activity, use the one intercepted here: $interceptedActivity")

        super.fullscreenAdClickedAction(adType, placementShow, interceptedActivity)
    }

    companion object {
        @JvmStatic
        fun loadCachedInterstitial(
            fetchOptions: FetchOptions,
            adapter: VungleAdapter,
            vungleInterstitialWrapper: VungleCachedInterstitialAd,
            settableFuture: SettableFuture<DisplayableFetchResult>
        ) {
            // A programmatic ad carries markup. Its presence switches between a markup-based load
            // and a plain placement load.
            val pmnAd = fetchOptions.pmnAd
            if (pmnAd != null) {
                Logger.debug("VungleCachedInterstitialAd - loadPmn() called. PMN = $pmnAd")
                vungleInterstitialWrapper.markup = pmnAd.markup
                val interstitialAd = InterstitialAd(
                    vungleInterstitialWrapper.context,
                    vungleInterstitialWrapper.instanceId,
                    vungleInterstitialWrapper.globalConfig
                )
                // The listener is attached before load so that load callbacks reach it. The
                // listener completes settableFuture.
                interstitialAd.adListener = CachedInterstitialAdListener(vungleInterstitialWrapper, settableFuture)
                interstitialAd.load(vungleInterstitialWrapper.markup)
                // The wrapper keeps a reference to the created ad once its load has started.
                vungleInterstitialWrapper.value = interstitialAd
            } else {
                Logger.debug("VungleCachedInterstitialAd - load() called")
                val interstitialAd = InterstitialAd(
                    vungleInterstitialWrapper.context,
                    vungleInterstitialWrapper.instanceId,
                    vungleInterstitialWrapper.globalConfig
                )
                interstitialAd.adListener = CachedInterstitialAdListener(vungleInterstitialWrapper, settableFuture)
                interstitialAd.load()
                vungleInterstitialWrapper.value = interstitialAd
            }
        }

        @JvmStatic
        fun loadCachedRewardedVideo(
            fetchOptions: FetchOptions,
            adapter: VungleAdapter,
            vungleRewardedWrapper: VungleCachedRewardedAd,
            settableFuture: SettableFuture<DisplayableFetchResult>
        ) {
            val pmnAd = fetchOptions.pmnAd
            if (pmnAd != null) {
                Logger.debug("VungleCachedRewardedVideoAd - loadPmn() called. PMN = $pmnAd")
                // The markup is stored on the wrapper first and then read back from there for
                // load, so both use one value.
                vungleRewardedWrapper.markup = pmnAd.markup
                val rewardedAd = RewardedAd(
                    vungleRewardedWrapper.context,
                    vungleRewardedWrapper.instanceId,
                    vungleRewardedWrapper.globalConfig
                )
                rewardedAd.adListener = VungleRewardedVideoAdListener(vungleRewardedWrapper, settableFuture)
                rewardedAd.load(vungleRewardedWrapper.markup)
                vungleRewardedWrapper.value = rewardedAd
            } else {
                // This follows the same order as the programmatic branch, without markup: create
                // the ad with the wrapper's placement and config, attach the listener, load, then
                // store the ad on the wrapper.
                val rewardedAd = RewardedAd(
                    vungleRewardedWrapper.context,
                    vungleRewardedWrapper.instanceId,
                    vungleRewardedWrapper.globalConfig
                )
                rewardedAd.adListener = VungleRewardedVideoAdListener(vungleRewardedWrapper, settableFuture)
                rewardedAd.load()
                vungleRewardedWrapper.value = rewardedAd
            }
        }
    }
}
