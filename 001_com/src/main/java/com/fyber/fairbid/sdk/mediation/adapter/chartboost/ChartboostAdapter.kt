/*
 * Connects the mediation layer to the Chartboost SDK. onInit reads the app id and signature from
 * configuration and registers an activity tracker. onStart then starts the SDK with those
 * credentials, and handleStartResult completes adapterStarted when the SDK answers. The privacy
 * overrides forward CCPA, GDPR and COPPA choices to Chartboost as data-use consents.
 * performNetworkFetch sends each fetch to a per-format loader, and the click handler substitutes
 * the activity held in interceptedActivity.
 */
package com.fyber.fairbid.sdk.mediation.adapter.chartboost

import android.Manifest
import android.app.Activity
import android.content.Context

import androidx.annotation.Keep

import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.LoggingLevel
import com.chartboost.sdk.events.StartError
import com.chartboost.sdk.privacy.model.CCPA
import com.chartboost.sdk.privacy.model.CCPA.CCPA_CONSENT
import com.chartboost.sdk.privacy.model.COPPA
import com.chartboost.sdk.privacy.model.GDPR
import com.chartboost.sdk.privacy.model.GDPR.GDPR_CONSENT
import com.fyber.fairbid.ChartboostActivityTracker
import com.fyber.fairbid.ChartboostAdCache
import com.fyber.fairbid.ChartboostBannerCachedAd
import com.fyber.fairbid.ChartboostInterstitialCachedAd
import com.fyber.fairbid.ChartboostRewardedAd
import com.fyber.fairbid.AdapterErrorCode
import com.fyber.fairbid.PlacementShow
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.chartboost.ChartboostInterceptor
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
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.placements.IPlacementsHandler

import java.lang.ref.SoftReference
import java.util.EnumSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

class ChartboostAdapter @Keep constructor(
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
    placementIdProvider
) {
    /**
     * Filled by onInit, which rejects blank values. onStart passes it to the SDK, so it relies on
     * onInit having run first.
     */
    private var appId: String = ""
    private var appSignature: String = ""
    /**
     * One cache per adapter instance. Only the banner loader receives it, so every banner fetch
     * shares it.
     */
    private val adCache = ChartboostAdCache()

    // Activity captured by the lifecycle tracker, used when a fullscreen ad is clicked
    @JvmField
    var interceptedActivity: SoftReference<Activity>? = null

    /**
     * The base implementation runs first, then the flag is forwarded as a CCPA consent. For
     * example, true sends OPT_OUT_SALE and false sends OPT_IN_SALE.
     */
    override fun cpraOptOut(isOptedOut: Boolean) {
        super.cpraOptOut(isOptedOut)
        val arg: CCPA_CONSENT = if (isOptedOut) {
            CCPA_CONSENT.OPT_OUT_SALE
        } else {
            CCPA_CONSENT.OPT_IN_SALE
        }
        Chartboost.addDataUseConsent(
            context,
            CCPA(arg)
        )
    }

    /**
     * Only 0 and 1 are mapped, to NON_BEHAVIORAL and BEHAVIORAL. Any other status, such as -1,
     * sends nothing, so an earlier GDPR consent stays in place.
     */
    override fun setGdprConsent(consentStatus: Int) {
        when (consentStatus) {
            0 -> {
                Chartboost.addDataUseConsent(context, GDPR(GDPR_CONSENT.NON_BEHAVIORAL))
            }

            1 -> {
                Chartboost.addDataUseConsent(context, GDPR(GDPR_CONSENT.BEHAVIORAL))
            }
        }
    }

    override fun clearCcpaString() {
        super.clearCcpaString()
        // After the base clears its own state, this removes the consent Chartboost holds under the
        // "us_privacy" key.
        Chartboost.clearDataUseConsent(context, "us_privacy")
    }

    override fun getAdapterDisabledReason(): AdapterDisabledReason? = null

    /**
     * Checks only that the Chartboost SDK class is present at runtime; it does not check that the
     * SDK has started.
     */
    override fun isOnBoard(): Boolean =
        Utils.classExists("com.chartboost.sdk.Chartboost")

    override val network: Network get() = Network.CHARTBOOST

    /**
     * The class check prevents calling into an SDK that is absent. In that case "?" is returned.
     */
    override val marketingVersion: String get() =
        if (Utils.classExists("com.chartboost.sdk.Chartboost")) {
            Chartboost.getSDKVersion()
        } else {
            "?"
        }

    override val allAdTypeCapabilities: EnumSet<Constants.AdType> get() =
        EnumSet.of(
            Constants.AdType.BANNER,
            Constants.AdType.INTERSTITIAL,
            Constants.AdType.REWARDED
        )

    override val isMRECSupported: Boolean get() = true

    override fun muteAdsOnStart(mute: Boolean) {
    }

    override val areCredentialsAvailable: Boolean get() {
        // Both keys must be non-empty. If either is missing or empty, credentials are reported as
        // unavailable.
        return !isConfigEmpty("app_id") && !isConfigEmpty("app_signature")
    }

    /**
     * If configuration is null, the string templates render "null" for each value.
     */
    override fun getCredentialsInfo(): List<String> {
        return listOf(
            "App ID: ${configuration?.getValue("app_id")}",
            "Signature: ${configuration?.getValue("app_signature")}"
        )
    }

    override fun getIconResource(): Int = R.drawable.fb_ic_network_chartboost

    override fun getInstanceNameResource(): Int =
        R.string.fb_ts_network_instance_named_location

    override val minimumSupportedVersion: String get() = "9.8.2"

    override val interceptor: AbstractInterceptor get() = ChartboostInterceptor

    /**
     * startWithAppId returns immediately and reports its outcome through the callback. The COPPA
     * and logging settings below are applied without waiting for it.
     */
    override fun onStart() {
        Chartboost.startWithAppId(
            context,
            appId,
            appSignature
        ) { startError -> handleStartResult(this, startError) }

        // For example, if the advertising id is enabled but user.isChild is true, COPPA is still
        // sent as true.
        val shouldEnableCoppa = isAdvertisingIdDisabled || user.isChild
        Logger.debug("ChartboostAdapter - setting COPPA flag with the value of $shouldEnableCoppa")

        val coppa = COPPA(shouldEnableCoppa)
        Chartboost.addDataUseConsent(context, coppa)

        // The SDK's log level follows this library's Logger: ALL when logging is enabled,
        // otherwise NONE.
        Chartboost.setLoggingLevel(if (Logger.isEnabled()) {
            LoggingLevel.ALL
        } else {
            LoggingLevel.NONE
        })
    }

    /**
     * The future created here is used only for immediate failures. Each supported ad type returns
     * its loader's own future instead.
     */
    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val settableFuture = SettableFuture.create<DisplayableFetchResult>()

        val placementName = fetchOptions.networkInstanceId
        // networkInstanceId holds the Chartboost location. An empty one fails with
        // CONFIGURATION_ERROR before any loader is created.
        if (placementName.isEmpty()) {
            settableFuture.set(DisplayableFetchResult(FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No location found.")))
            return settableFuture
        }

        return when (fetchOptions.adType) {
            Constants.AdType.INTERSTITIAL -> ChartboostInterstitialCachedAd(placementName).load(fetchOptions)
            Constants.AdType.REWARDED -> ChartboostRewardedAd(placementName).load(fetchOptions)
            Constants.AdType.BANNER -> {
                // Unlike interstitial and rewarded, the banner loader also needs the shared cache,
                // the screen utilities and the context.
                ChartboostBannerCachedAd(adCache, screenUtils, context, placementName).load(fetchOptions)
            }
            else -> {
                // Any ad type other than the three listed in getAllAdTypeCapabilities ends here
                // with a configuration failure.
                settableFuture.set(DisplayableFetchResult(FetchFailure(RequestFailure.CONFIGURATION_ERROR, "Chartboost does not support the selected placement type")))
                settableFuture
            }
        }
    }

    override fun getPermissions(): List<String> {
        return listOf(
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET
        )
    }

    /**
     * The impression activity the Chartboost SDK uses for fullscreen ads.
     */
    override fun getActivities(): List<String> {
        return listOf("com.chartboost.sdk.view.CBImpressionActivity")
    }

    public override fun fullscreenAdClickedAction(
        adType: Constants.AdType,
        placementShow: PlacementShow,
        adActivity: Activity?
    ) {
        // use the activity captured at show time instead of the one passed in
        val activity = interceptedActivity?.get()
        // If the tracker never stored an activity, or the soft reference was cleared, activity is
        // null. That null is what gets passed to super.
        Logger.warn("ChartboostAdapter [Snoopy] - disregard the global activity, use the one " +
                "intercepted here: $activity")
        super.fullscreenAdClickedAction(adType, placementShow, activity)
    }

    /**
     * A missing value becomes an empty string. isBlank then rejects both empty and whitespace-only
     * values.
     */
    override fun onInit() {
        // read credentials
        appId = configuration?.getValue("app_id") ?: ""
        appSignature = configuration?.getValue("app_signature") ?: ""

        if (appId.isBlank() || appSignature.isBlank()) {
            // Throwing here stops initialisation before the activity tracker is registered.
            throw AdapterException(AdapterErrorCode.NOT_CONFIGURED, "Chartboost app id or signature not defined, SDK won't start")
        }

        // Registered only after the credentials pass the check.
        activityProvider.addActivityLifecycleCallbacks(ChartboostActivityTracker(this))
    }

    /**
     * Because start is asynchronous, readiness is signalled by adapterStarted, which
     * handleStartResult completes, rather than by onStart returning.
     */
    override fun isAdapterStartAsync(): Boolean = true

    companion object {

        /**
         * A null startError means success and sets adapterStarted to true. Any error fails the
         * future instead. The adapter is passed explicitly because the onStart callback forwards
         * its own this.
         */
        @JvmStatic
        fun handleStartResult(adapter: ChartboostAdapter, startError: StartError?) {
            if (startError == null) {
                Logger.debug("ChartboostAdapter - Initialized successfully")
                adapter.adapterStarted.set(true)
            } else {
                // The error code only changes the log text; unknown codes fall through to a
                // generic message.
                when (startError.code) {
                    StartError.Code.SERVER_ERROR -> Logger.debug("ChartboostAdapter - Error when initializing - Server Error")
                    StartError.Code.INVALID_CREDENTIALS -> Logger.debug("ChartboostAdapter - Error when initializing - Invalid Credentials")
                    StartError.Code.NETWORK_FAILURE -> Logger.debug("ChartboostAdapter - Error when initializing - Network Failure")
                    else -> Logger.debug("ChartboostAdapter - Unknown error when initializing")
                }

                // Every error code fails adapterStarted with the SDK's exception, so callers
                // waiting on the future see the start failure.
                adapter.adapterStarted.setException(startError.exception)
            }
        }
    }
}
