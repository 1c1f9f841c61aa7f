/*
 * Connects the HyBid SDK to the mediation framework. onInit reads the "app_token" and
 * "bidder_app_id" values from configuration. onStart applies the COPPA flag and starts HyBid, and
 * the adapterStarted future is completed later by HyBid's callback. performNetworkFetch picks an
 * ad object by ad type and, for interstitial and rewarded, tries a programmatic variant first when
 * the options carry a pmnAd. The two credentials written in onInit are later read by onStart, the
 * fetch path and getProgrammaticSessionInfo, so onInit has to run before any of them.
 */
package com.fyber.fairbid.sdk.mediation.adapter.verve

import android.app.Application
import android.content.Context
import android.os.Build

import androidx.annotation.Keep
import androidx.annotation.StringRes

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.VervePmnInterstitialAd
import com.fyber.fairbid.createAdDisplay
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.VerveInterstitialAd
import com.fyber.fairbid.VervePmnRewardedAd
import com.fyber.fairbid.VerveRewardedAd
import com.fyber.fairbid.AdapterDisabledReason
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.internal.utils.DeviceUtils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.StartFailureReason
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
import com.fyber.fairbid.VerveSdkWrapper
import com.fyber.fairbid.HyBidCachedAd
import com.fyber.fairbid.SdkLifecycleController

import java.util.EnumSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

import net.pubnative.lite.sdk.HyBid
import net.pubnative.lite.sdk.vpaid.enums.AudioState

internal class VerveAdapter @Keep constructor(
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
     * Holds the minimum OS level that getAdapterDisabledReason checks against.
     */
    private val osVersionChecker = SdkLifecycleController(Build.VERSION_CODES.KITKAT)

    private val reflectionUtils = Utils()
    /**
     * One wrapper instance is handed to every ad object that performNetworkFetch creates.
     */
    private val hyBidWrapper = VerveSdkWrapper()

    override val iconResource: Int = R.drawable.fb_ic_network_verve

    /**
     * Used for HyBid initialization in preference to bidderAppId, and passed to the
     * non-programmatic ad objects. It can be null there.
     */
    private var appToken: String? = null
    /**
     * Sent as the app id in programmatic session info, with an empty string used when it is null.
     */
    private var bidderAppId: String? = null
    private var testMode = false

    /**
     * Throws only when both credentials are null or empty, so either one alone is enough to
     * continue.
     */
    override fun onInit() {
        appToken = configuration?.getValue("app_token")
        bidderAppId = configuration?.getValue("bidder_app_id")

        if (appToken.isNullOrEmpty() && bidderAppId.isNullOrEmpty()) {
            throw AdapterException(StartFailureReason.NOT_CONFIGURED,
                "Verve's credentials 'app_token' and 'bidder_app_id' keys are missing or contain empty values. " +
                        "Verve adapter will not start.")
        }
    }



    override fun onStart() {
        // A non-Application context fails the adapterStarted future instead of throwing. The
        // return that follows keeps HyBid.initialize from running.
        context as? Application ?: run {
            adapterStarted.setException(
                AdapterException(
                StartFailureReason.UNKNOWN,
                "Application Context is not of type 'Application'. It's '${context.javaClass}' instead. " +
                        "This should never happen ™. Verve adapter will not start."))
            return
        }

        // Same rule as onInit, but here a failure is thrown to the caller rather than set on
        // adapterStarted.
        if (appToken.isNullOrEmpty() && bidderAppId.isNullOrEmpty()) {
            throw AdapterException(StartFailureReason.NOT_CONFIGURED,
                "Verve's credentials 'app_token' and 'bidder_app_id' keys are missing or contain empty values. " +
                        "Verve adapter will not start.")
        }

        // The COPPA flag is set before HyBid.initialize is called.
        val isChild = user.isChild
        Logger.debug("VerveAdapter - setting COPPA flag with the value of $isChild")
        HyBid.setCoppaEnabled(isChild)

        // Example: appToken "" and bidderAppId "b1" give "b1", while appToken "t1" wins whatever
        // bidderAppId holds.
        val appId = if (!appToken.isNullOrEmpty()) appToken else bidderAppId

        // The start is asynchronous, matching isAdapterStartAsync. adapterStarted resolves to the
        // success flag reported by HyBid, so a failed init completes the future with false rather
        // than an exception.
        HyBid.initialize(appId, context as Application) { success ->
            val message = "Verve finished initialization with success = $success"
            Logger.debug("Verve Adapter - $message")

            adapterStarted.set(success)
        }
    }

    /**
     * The flag is also kept locally so that getTestModeInfo can report it.
     */
    override fun setTestMode(enabled: Boolean) {
        testMode = enabled
        HyBid.setTestMode(enabled)
    }

    override val allAdTypeCapabilities: EnumSet<Constants.AdType>
        get() = EnumSet.of(
            Constants.AdType.INTERSTITIAL,
            Constants.AdType.REWARDED,
            Constants.AdType.BANNER)

    /**
     * Programmatic fetching supports the same three ad types as regular fetching.
     */
    override val allProgrammaticAdTypeCapabilities: EnumSet<Constants.AdType>
        get() = allAdTypeCapabilities

    override val hasTestMode: Boolean
        get() = true

    override fun getTestModeInfo() = getBiddingOnlyTestModeInfo(testMode)

    override fun getPermissions(): List<String> = listOf()

    override fun getActivities(): List<String> =
        listOf(
            "net.pubnative.lite.sdk.interstitial.activity.MraidInterstitialActivity",
            "net.pubnative.lite.sdk.interstitial.activity.VastInterstitialActivity",
            "net.pubnative.lite.sdk.rewarded.activity.VastRewardedActivity",
        )

    /**
     * The adapter counts as on board exactly when no disabled reason is found.
     */
    override fun isOnBoard(): Boolean = getAdapterDisabledReason() == null

    override fun getAdapterDisabledReason(): AdapterDisabledReason? =
            when {
                // The class-path check runs first, so a missing SDK is reported as
                // SDK_NOT_INTEGRATED even when the OS is also too old.
                !reflectionUtils._classExists("net.pubnative.lite.sdk.HyBid") -> {
                    Logger.debug(
                        "VerveAdapter - %s not 'on board': class %s not found in the class path. " +
                                "Make sure you've declared the Verve dependency correctly.",
                        marketingName, "net.pubnative.lite.sdk.HyBid"
                    )

                    AdapterDisabledReason.SDK_NOT_INTEGRATED
                }

                !osVersionChecker.isOsVersionSupported() -> AdapterDisabledReason.MINIMUM_OS_REQUIREMENTS_NOT_MET

                else -> null
            }

    override fun getNetwork(): Network = Network.VERVE

    /**
     * Reads HYBID_VERSION from the HyBid class and returns "not found" when it cannot be read.
     */
    override fun getMarketingVersion(): String =
            reflectionUtils._getValueWithoutInlining(
                    "net.pubnative.lite.sdk.HyBid",
                    "HYBID_VERSION",
                    "not found"
            )

    override fun setGdprConsent(gdprConsent: Int) {
        Logger.debug("$marketingName SDK called with gdprConsent = $gdprConsent")
        // Only 0 and 1 act on consent. Any other value, such as -1, leaves HyBid's consent state
        // unchanged.
        when (gdprConsent) {
            0 -> {
                HyBid.getUserDataManager().denyConsent()
            }
            1 -> {
                HyBid.getUserDataManager().grantConsent()
            }
        }
    }

    /**
     * Uses the same either-credential rule as onInit.
     */
    override val areCredentialsAvailable: Boolean
        get() = !appToken.isNullOrEmpty() || !bidderAppId.isNullOrEmpty()

    /**
     * Reads straight from configuration instead of the cached fields. A missing bidder app id is
     * shown as an empty string.
     */
    override fun getCredentialsInfo(): List<String> =
        mutableListOf(
            "App auth token: ${configuration?.getValue("app_token")}",
            "Bidder app id: ${configuration?.getValue("bidder_app_id") ?: ""}"
        )

    @StringRes
    override fun getInstanceNameResource(): Int =
        R.string.fb_ts_network_instance_zone_id

    override fun getMinimumSupportedVersion(): String = "2.15.0"

    /**
     * Combines the network model's name, bidderAppId (or "" when null) and HyBid's current custom
     * request signal data.
     */
    override fun getProgrammaticSessionInfo(
        network: NetworkModel,
        mediationRequest: MediationRequest
    ): ProgrammaticSessionInfo {
        val customRequestSignalData = HyBid.getCustomRequestSignalData()
        return ProgrammaticSessionInfo(
            network.name,
            bidderAppId ?: "",
            customRequestSignalData
        )
    }

    /**
     * true maps to MUTED and false to ON. The result is applied globally through HyBid.
     */
    override fun muteAdsOnStart(mute: Boolean) {
        val audioStatus = if (mute) {
            AudioState.MUTED
        } else {
            AudioState.ON
        }

        HyBid.setVideoAudioStatus(audioStatus)
    }

    override fun isAdapterStartAsync(): Boolean = true

    /**
     * Every branch returns a future. Configuration and ad-type errors come back already completed
     * with a FetchFailure instead of being thrown.
     */
    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val placementId = fetchOptions.networkInstanceId

        // With an empty network instance id, no ad object is built. The caller gets a
        // CONFIGURATION_ERROR failure right away.
        if (placementId.isEmpty()) {
            return SettableFuture.create<DisplayableFetchResult>().apply {
                set(DisplayableFetchResult(FetchFailure(RequestFailure.CONFIGURATION_ERROR, "Zone ID not found")))
            }
        }

        // Any ad type other than interstitial, rewarded or banner gets an INTERNAL "Unknown Ad
        // Type" failure.
        return when (fetchOptions.adType) {
            Constants.AdType.INTERSTITIAL -> {
                // If the programmatic interstitial's fetch returns null, the elvis operator falls
                // back to a regular VerveInterstitialAd fetch that uses appToken.
                if (fetchOptions.pmnAd != null) {
                    VervePmnInterstitialAd(hyBidWrapper, context, placementId).fetch(fetchOptions)
                        ?: VerveInterstitialAd(hyBidWrapper, context, placementId, appToken).fetch(fetchOptions)
                } else {
                    VerveInterstitialAd(hyBidWrapper, context, placementId, appToken).fetch(fetchOptions)
                }
            }
            Constants.AdType.REWARDED ->
                if (fetchOptions.pmnAd != null) {
                    // Rewarded follows the same pattern: a null result from the programmatic fetch
                    // falls back to a regular VerveRewardedAd. Each variant gets its own ad
                    // display from createAdDisplay.
                    VervePmnRewardedAd(
                        hyBidWrapper, context, placementId, createAdDisplay("newBuilder().build()")
                    ).fetch(fetchOptions) ?: VerveRewardedAd(
                        hyBidWrapper, context, placementId, appToken, createAdDisplay("newBuilder().build()")
                    ).fetch(fetchOptions)
                } else {
                    VerveRewardedAd(
                        hyBidWrapper, context, placementId, appToken, createAdDisplay("newBuilder().build()")
                    ).fetch(fetchOptions)
                }
            // Banners have no programmatic branch, and HyBidCachedAd is the only ad object here
            // that also receives the UI-thread executor.
            Constants.AdType.BANNER ->
                HyBidCachedAd(
                    hyBidWrapper,
                    context,
                    placementId,
                    appToken,
                    uiThreadExecutorService
                ).fetch(fetchOptions)
            else -> SettableFuture.create<DisplayableFetchResult>().apply {
                set(DisplayableFetchResult(FetchFailure(RequestFailure.INTERNAL, "Unknown Ad Type")))
            }
        }
    }
}
