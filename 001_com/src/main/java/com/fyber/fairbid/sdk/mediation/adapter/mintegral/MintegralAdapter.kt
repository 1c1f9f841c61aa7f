/*
 * Connects Mintegral to the mediation framework. onInit reads the app id and app key, onStart
 * initializes the SDK and completes the start from its init callback, and performNetworkFetch
 * loads each ad type through its cached ad: interstitials and rewarded videos through the SDK's
 * handlers (the bid handlers when a programmatic markup is given), banners through an MBBannerView
 * placed in a frame. The cached ads' listeners complete the fetch future and report the display.
 */
package com.fyber.fairbid.sdk.mediation.adapter.mintegral

import android.Manifest
import android.content.Context
import android.widget.FrameLayout
import androidx.annotation.Keep
import com.fyber.fairbid.AdapterErrorCode
import com.fyber.fairbid.MintegralCachedBannerAd
import com.fyber.fairbid.MintegralCachedBannerAdListener
import com.fyber.fairbid.MintegralCachedInterstitialAd
import com.fyber.fairbid.MintegralCachedInterstitialListener
import com.fyber.fairbid.MintegralCachedRewardedAd
import com.fyber.fairbid.MintegralRewardedAdListener
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.mintegral.MintegralInterceptor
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
import com.mbridge.msdk.out.MBConfiguration
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener
import java.util.EnumSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

/**
 * Serves as the Mintegral network adapter, and its calls must run in order: onInit fills appId and
 * appKey from the configuration, and onStart hands those same two fields to the SDK. The start
 * finishes only when the SDK's init callback completes adapterStarted. performNetworkFetch returns
 * its future at once and moves all SDK work onto uiThreadExecutorService. The future is completed
 * on the spot only for a blank unit id or an unsupported ad type; otherwise the cached ad's
 * listener completes it later. muteMode is the one piece of state shared between muteAdsOnStart
 * and later fetches.
 */
class MintegralAdapter @Keep constructor(context: Context, activityProvider: ActivityProvider,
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
        user, placementIdProvider) {

    /**
     * Both stay null until onInit has read them; onStart hands them to the SDK.
     */
    private var appId: String? = null
    private var appKey: String? = null

    /**
     * The mute mode the cached ads apply to the SDK's video handlers when they create them.
     */
    private var muteMode = VIDEO_NOT_MUTED

    /**
     * The SDK reports its initialization later, through the SDKInitStatusListener given in onStart.
     */
    override fun isAdapterStartAsync() = true

    /**
     * Checks for the SDK by looking up the class name, so a build without the dependency is caught
     * before any SDK call is made. When the class is absent, it logs and returns
     * SDK_NOT_INTEGRATED; otherwise it returns null, meaning nothing disables the adapter.
     */
    override fun getAdapterDisabledReason(): AdapterDisabledReason? {
        return if (!Utils.classExists("com.mbridge.msdk.out.MBridgeSDKFactory")) {
            Logger.error("MintegralAdapter - $canonicalName not 'on board': " +
                "class com.mbridge.msdk.out.MBridgeSDKFactory not found in the class path. " +
                "Make sure you've declared the $marketingName dependency.")
            AdapterDisabledReason.SDK_NOT_INTEGRATED
        } else {
            null
        }
    }

    /**
     * Runs the class lookup again on every call, so with the SDK absent the error is logged each
     * time this is asked.
     */
    override fun isOnBoard() = getAdapterDisabledReason() == null

    override val network: Network get() = Network.MINTEGRAL

    override val marketingVersion: String get() = MBConfiguration.SDK_VERSION

    override val minimumSupportedVersion: String get() = "16.0.0"

    /**
     * Reads the configuration keys directly rather than the appId and appKey fields, so it can
     * answer before onInit has run. Both keys must be non-empty for it to be true.
     */
    override val areCredentialsAvailable: Boolean
        get() = !isConfigEmpty("app_id") && !isConfigEmpty("app_key")

    /**
     * Before onInit has filled the fields, Kotlin string templates render them as "App ID: null"
     * and "App Key: null".
     */
    override fun getCredentialsInfo() = listOf("App ID: $appId", "App Key: $appKey")

    override fun onInit() {
        appId = configuration?.getValue("app_id")
        appKey = configuration?.getValue("app_key")
        // Covers both a missing value and an empty string. A null configuration yields null values
        // through the safe call, so it also ends in the NOT_CONFIGURED exception rather than a
        // null pointer error.
        if (appId.isNullOrEmpty() || appKey.isNullOrEmpty()) {
            throw AdapterException(AdapterErrorCode.NOT_CONFIGURED, "$marketingName's app id or app key is not present.")
        }
    }

    override fun onStart() {
        val sdk = MBridgeSDKFactory.getMBridgeSDK()
        // Depends on onInit having stored non-empty credentials first. Nothing here sets
        // adapterStarted itself; only one of the two callbacks below completes it.
        sdk.init(sdk.getMBConfigurationMap(appId, appKey), context, object : SDKInitStatusListener {
            override fun onInitSuccess() {
                adapterStarted.set(true)
            }

            override fun onInitFail(errorMessage: String?) {
                Logger.warn("MintegralAdapter - the SDK failed to initialize: $errorMessage")
                // The failure reaches whoever waits on adapterStarted as an exception carrying the
                // SDK's message, for example "Mintegral SDK failed to init: null" when the SDK
                // gives no message.
                adapterStarted.setException(Throwable("Mintegral SDK failed to init: $errorMessage"))
            }
        })
    }

    override fun getPermissions() = listOf(
        Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_NETWORK_STATE
    )

    /**
     * Names only the rewarded video player activity of the SDK.
     */
    override fun getActivities() = listOf(
        "com.mbridge.msdk.reward.player.MBRewardVideoActivity"
    )

    /**
     * Fails at once with CONFIGURATION_ERROR for a blank unit id, so a unit id of "   " never
     * reaches the SDK.
     */
    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val future = SettableFuture.create<DisplayableFetchResult>()
        val unitId = fetchOptions.networkInstanceId
        if (unitId.isBlank()) {
            future.set(DisplayableFetchResult(FetchFailure(RequestFailure.CONFIGURATION_ERROR, "Unit Id not found.")))
            return future
        }
        // Programmatic loads carry the bid markup and go through the SDK's bid handlers.
        val markup = fetchOptions.pmnAd?.markup

        // A programmatic load has a non-null markup and uses loadFromBid; a waterfall load has no
        // pmnAd, so markup is null and plain load is used.
        when (fetchOptions.adType) {
            AdType.INTERSTITIAL -> {
                // Built on the calling thread, so the ad keeps the muteMode value current at fetch
                // time. A later muteAdsOnStart call does not change this ad.
                val ad = MintegralCachedInterstitialAd(unitId, context, muteMode, AdDisplay.newBuilder().build())
                val listener = MintegralCachedInterstitialListener(ad, future)
                uiThreadExecutorService.execute {
                    if (markup != null) {
                        // Sets the listener before loading, so the callbacks triggered by the load
                        // reach the listener that completes the future.
                        ad.mintegralBidVideoHandler.value.apply {
                            setInterstitialVideoListener(listener)
                            loadFromBid(markup)
                        }
                    } else {
                        ad.mintegralInterstitialHandler.value.apply {
                            setInterstitialVideoListener(listener)
                            load()
                        }
                    }
                }
            }
            // Follows the same steps as the interstitial branch, but uses the rewarded handlers
            // and a MintegralRewardedAdListener.
            AdType.REWARDED -> {
                val ad = MintegralCachedRewardedAd(unitId, context, muteMode, AdDisplay.newBuilder().build())
                val listener = MintegralRewardedAdListener(ad, future)
                uiThreadExecutorService.execute {
                    if (markup != null) {
                        ad.bidRewardVideoHandler.value.apply {
                            setRewardVideoListener(listener)
                            loadFromBid(markup)
                        }
                    } else {
                        ad.rewardVideoHandler.value.apply {
                            setRewardVideoListener(listener)
                            load()
                        }
                    }
                }
            }
            AdType.BANNER -> {
                // Also receives activityProvider, screenUtils and executorService, which the
                // interstitial and rewarded cached ads do not get.
                val ad = MintegralCachedBannerAd(unitId, context, activityProvider, screenUtils, executorService)
                uiThreadExecutorService.execute {
                    // The frame holds the banner view at its size until the banner is shown.
                    ad.bannerFrame = FrameLayout(context)
                    // Gives the listener to createBannerView, so the view exists with its listener
                    // attached before either load call runs. The view is stored on the ad together
                    // with the frame created just above.
                    val bannerView = ad.createBannerView(context, MintegralCachedBannerAdListener(ad, future))
                    ad.bannerView = bannerView
                    if (markup != null) {
                        bannerView.loadFromBid(markup)
                    } else {
                        bannerView.load()
                    }
                }
            }
            else -> {
                // Handles any ad type other than the three in allAdTypeCapabilities, failing with
                // RequestFailure.UNKNOWN and naming the type in the message.
                future.set(
                    DisplayableFetchResult(
                        FetchFailure(RequestFailure.UNKNOWN, "Unknown ad type - ${fetchOptions.adType}")
                    )
                )
            }
        }
        return future
    }

    override fun setGdprConsent(gdprConsent: Int) {
        // N/A
    }

    override fun getIconResource(): Int = R.drawable.fb_ic_network_mintegral

    /**
     * Lists only these three ad types, the same three that performNetworkFetch handles; any other
     * type ends in its else branch.
     */
    override val allAdTypeCapabilities: EnumSet<AdType>
        get() = EnumSet.of(AdType.INTERSTITIAL, AdType.REWARDED, AdType.BANNER)

    /**
     * Applies to the ads fetched afterwards, whose handlers are created with this mode.
     */
    override fun muteAdsOnStart(muteAds: Boolean) {
        // Maps true to VIDEO_MUTED and false to VIDEO_NOT_MUTED, that is 1 and 2, the values the
        // SDK's video handlers take.
        muteMode = if (muteAds) VIDEO_MUTED else VIDEO_NOT_MUTED
    }

    override val interceptor: AbstractInterceptor get() = MintegralInterceptor

    companion object {
        // The values the SDK's video handlers take in playVideoMute.
        private const val VIDEO_MUTED = 1
        private const val VIDEO_NOT_MUTED = 2
    }
}
