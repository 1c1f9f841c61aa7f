/*
 * Connects the mediation framework to the Pangle ad SDK. It checks that the SDK is on the class
 * path, reads the app id from configuration, starts the SDK with privacy flags, and routes fetches
 * by ad type to per-format adapters. onInit must run before onStart, because onStart builds the
 * SDK config from the app id that onInit stores. Privacy values that arrive before start are held
 * in fields and applied when onStart builds the config. The start result arrives asynchronously
 * through the init callback, which completes adapterStarted.
 */
package com.fyber.fairbid.sdk.mediation.adapter.pangle

import android.content.Context

import androidx.annotation.Keep

import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.fyber.fairbid.AdapterDisabledReason
import com.fyber.fairbid.ClassExistence
import com.fyber.fairbid.PangleBannerAdapter
import com.fyber.fairbid.PangleInterstitialAdapter
import com.fyber.fairbid.PangleInterstitialLoader
import com.fyber.fairbid.PangleRewardedAdapter
import com.fyber.fairbid.PangleRewardedProvider
import com.fyber.fairbid.PangleSdkWrapper
import com.fyber.fairbid.SharedInstance
import com.fyber.fairbid.StartFailureReason
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.adtransparency.interceptors.pangle.PangleInterceptor
import com.fyber.fairbid.common.concurrency.FutureUtils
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
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

class PangleAdapter @Keep constructor(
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

    private val nullChecks = PangleSdkWrapper
    /**
     * Holds -1 until setGdprConsent stores a value before start. onStart forwards only 0 or 1, so
     * -1 leaves the SDK's own default in place.
     */
    private var gdprConsent = -1
    /**
     * Holds -1 until cpraOptOut is called. It becomes 1 for do-not-sell and 0 otherwise, and
     * onStart passes only those two values on.
     */
    private var cpraDoNotSell = -1
    /**
     * Stays null until onInit runs. After a successful onInit it is non-empty, because onInit
     * throws on a null or empty id.
     */
    private var appId: String? = null

    /**
     * The token is requested from the SDK on the first getProgrammaticSessionInfo call. Every
     * later call reuses that same cached string.
     */
    private val biddingToken = lazy {
        nullChecks.javaClass
        PAGSdk.getBiddingToken()
    }
    /**
     * Start completion is reported through the PAGInitCallback in onStart rather than when onStart
     * returns.
     */
    override val isAdapterStartAsync = true
    override val iconResource: Int = R.drawable.fb_ic_network_pangle
    override val interceptor = PangleInterceptor

    private var testMode: Boolean = false

    /**
     * Returns SDK_NOT_INTEGRATED when the PAGSdk class cannot be found and null otherwise.
     * isOnBoard treats null as meaning the adapter is usable.
     */
    override fun getAdapterDisabledReason(): AdapterDisabledReason? =
        if (!ClassExistence.isClassAvailable(
                "com.bytedance.sdk.openadsdk.api.init.PAGSdk",
                "classExists(expectedClassName)"
            )
        ) {
            Logger.error(
                "PangleAdapter - $canonicalName not 'on board': class com.bytedance.sdk.openadsdk.api.init.PAGSdk not " +
                        "found in the class path. Make sure you've declared the $marketingName dependency."
            )
            AdapterDisabledReason.SDK_NOT_INTEGRATED
        } else {
            null
        }

    /**
     * Checks the same app_id key that onInit reads and requires to be non-empty.
     */
    override val areCredentialsAvailable: Boolean
        get() = !isConfigEmpty("app_id")

    @Throws(AdapterException::class)
    override fun onInit() {
        // A missing configuration leaves appId null, which the check below rejects.
        appId = configuration?.getValue("app_id")

        // Both null and "" raise NOT_CONFIGURED, so onStart never builds a config without an app
        // id.
        if (appId.isNullOrEmpty()) {
            throw AdapterException(
                StartFailureReason.NOT_CONFIGURED,
                "$marketingName's app id is not present."
            )
        }
    }

    override fun onStart() {
        val context = context
        // The builder carries the app id, disables multi-process support, enables texture view,
        // and attaches a fixed JSON user-data string naming the mediation layer and the adapter.
        val builder = PAGConfig.Builder().appId(appId)
            .supportMultiProcess(false)
            .useTextureView(true)
            .setUserData("[{\"name\":\"mediation\",\"value\":\"FairBid\"},{\"name\":\"adapter_version\",\"value\":\"3.54.0\"}]")
        // FairBid consent 0 maps to Pangle 1 and 1 maps to 0; anything else leaves the default
        val pangleGdpr = when (gdprConsent) {
            0 -> 1
            1 -> 0
            else -> null
        }

        if (pangleGdpr != null) {
            builder.setGDPRConsent(pangleGdpr)
        }

        // Unlike GDPR and CPRA, the child flag is always sent: true maps to 1 and false maps to 0.
        val userIsChild = user.isChild
        Logger.debug("PangleAdapter - setting COPPA flag with the value of $userIsChild")
        builder.setChildDirected(if (userIsChild) 1 else 0)

        // The SDK call is skipped when the value is -1 (never set). For example, cpraOptOut(true)
        // before start leads to setDoNotSell(1) here.
        if (cpraDoNotSell == 0 || cpraDoNotSell == 1) {
            builder.setDoNotSell(cpraDoNotSell)
        }

        val config = builder.build()
        nullChecks.javaClass
        // Initialisation is asynchronous. success and fail complete adapterStarted, which
        // setGdprConsent later reads to decide whether to call the SDK directly.
        PAGSdk.init(context, config, object : PAGSdk.PAGInitCallback {

            override fun success() {
                adapterStarted.set(true)
            }

            override fun fail(code: Int, msg: String?) {
                adapterStarted.set(false)
            }
        })
    }

    /**
     * Permission names reported as required by this network.
     */
    override fun getPermissions(): List<String> = listOf(
        "android.permission.INTERNET",
        "android.permission.ACCESS_NETWORK_STATE",
        "android.permission.WAKE_LOCK"
    )

    /**
     * Pangle SDK activity class names reported for this network.
     */
    override fun getActivities() = listOf(
        "com.bytedance.sdk.openadsdk.activity.TTLandingPageActivity",
        "com.bytedance.sdk.openadsdk.activity.TTPlayableLandingPageActivity",
        "com.bytedance.sdk.openadsdk.activity.TTRewardVideoActivity",
        "com.bytedance.sdk.openadsdk.activity.TTRewardExpressVideoActivity",
        "com.bytedance.sdk.openadsdk.activity.TTFullScreenVideoActivity",
        "com.bytedance.sdk.openadsdk.activity.TTFullScreenExpressVideoActivity",
        "com.bytedance.sdk.openadsdk.activity.TTDelegateActivity",
        "com.bytedance.sdk.openadsdk.activity.TTWebsiteActivity"
    )

    override fun isOnBoard() = getAdapterDisabledReason() == null

    override fun getNetwork() = Network.PANGLE

    /**
     * The version is read from the SDK each time this is called.
     */
    override fun getMarketingVersion(): String {
        nullChecks.javaClass
        return PAGSdk.getSDKVersion()
    }

    /**
     * Configuration and ad-type failures complete the returned future immediately. Otherwise the
     * future comes from the per-format adapter's fetch.
     */
    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val future = SettableFuture.create<DisplayableFetchResult>()
        val adType = fetchOptions.adType
        val slotId = fetchOptions.networkInstanceId

        // A blank slot id, such as "" or "  ", fails with CONFIGURATION_ERROR before any SDK work.
        if (slotId.isBlank()) {
            future.set(DisplayableFetchResult(FetchFailure(RequestFailure.CONFIGURATION_ERROR, "Slot Id not found.")))
            return future
        }

        return when (adType) {
            // Each fetch builds a new per-format adapter for the slot. Interstitial and rewarded
            // adapters also receive the context, activity provider and both executors.
            Constants.AdType.BANNER -> {
                fetchOptions.isTablet
                PangleBannerAdapter(slotId, SharedInstance).fetch(fetchOptions)
            }
            Constants.AdType.INTERSTITIAL -> PangleInterstitialAdapter(
                slotId,
                context,
                activityProvider,
                uiThreadExecutorService,
                executorService,
                PangleInterstitialLoader
            ).fetch(fetchOptions)
            Constants.AdType.REWARDED -> PangleRewardedAdapter(
                slotId,
                context,
                activityProvider,
                uiThreadExecutorService,
                executorService,
                PangleRewardedProvider
            ).fetch(fetchOptions)
            else -> {
                // Any ad type other than banner, interstitial or rewarded fails with UNKNOWN.
                future.set(DisplayableFetchResult(FetchFailure(RequestFailure.UNKNOWN, "Unknown ad type - $adType")))
                return future
            }
        }
    }

    override fun setGdprConsent(consent: Int) {
        // When adapterStarted already holds true, the consent goes straight to PAGConfig with the
        // inverted mapping used in onStart. For example, 1 becomes setGDPRConsent(0). Values other
        // than 0 and 1 are dropped at this point, and the stored field is not updated. Before
        // start, the value is kept for onStart instead.
        if (FutureUtils.getImmediatelyOrDefault(adapterStarted, false)) {
            if (consent == 1) {
                PAGConfig.setGDPRConsent(0)
            } else if (consent == 0) {
                PAGConfig.setGDPRConsent(1)
            }
        } else {
            gdprConsent = consent
        }
    }

    override fun cpraOptOut(doNotSell: Boolean) {
        // The stored value is read only in onStart, so a later change here reaches the SDK only
        // through super.
        super.cpraOptOut(doNotSell)
        cpraDoNotSell = if (doNotSell) 1 else 0
    }

    override fun getCredentialsInfo(): List<String> {
        // Before onInit has run, this reports "App id: null".
        return listOf("App id: $appId")
    }

    /**
     * The same three-type set is also returned for programmatic capabilities.
     */
    override fun getAllAdTypeCapabilities(): EnumSet<Constants.AdType> = allAdTypes

    override fun muteAdsOnStart(muted: Boolean) {
        // do nothing
    }

    override fun getMinimumSupportedVersion(): String {
        return "5.7.0.2"
    }

    override fun getProgrammaticSessionInfo(
        network: NetworkModel,
        mediationRequest: MediationRequest
    ): ProgrammaticSessionInfo {
        // A null appId is sent as an empty string. The first call here triggers the SDK token
        // request.
        return ProgrammaticSessionInfo(network.name, appId ?: "", biddingToken.value)
    }

    override fun getAllProgrammaticAdTypeCapabilities(): EnumSet<Constants.AdType> = allAdTypes

    override val hasTestMode: Boolean
        get() = true

    override fun getTestModeInfo(): Pair<String, Boolean> {
        // testMode is only stored and reported here; no SDK call uses it in this adapter.
        return getBiddingOnlyTestModeInfo(testMode)
    }

    override fun setTestMode(testMode: Boolean) {
        this.testMode = testMode
    }

    companion object {
        /**
         * Banner, interstitial and rewarded are the only types performNetworkFetch routes to an
         * adapter.
         */
        private val allAdTypes = EnumSet.of(
            Constants.AdType.REWARDED,
            Constants.AdType.INTERSTITIAL,
            Constants.AdType.BANNER
        )
    }
}
