/*
 * Connects the HyBid SDK to the mediation framework as a network adapter that supports
 * interstitial, rewarded and banner ads. onInit reads the app_token and bidder_app_id values from
 * the configuration. onStart sets the COPPA flag and starts HyBid asynchronously. The HyBid
 * completion callback settles adapterStarted and replays any GDPR consent held in
 * pendingGdprConsent. performNetworkFetch sends each fetch by ad type to a loader class, trying a
 * programmatic loader first when the options carry a pmn ad. getProgrammaticSessionInfo supplies
 * the bidder id and HyBid's signal data for programmatic requests.
 */
package com.fyber.fairbid.sdk.mediation.adapter.verve

import android.app.Application
import android.content.Context

import androidx.annotation.Keep

import com.fyber.fairbid.AdapterErrorCode
import com.fyber.fairbid.HyBidAdLoader
import com.fyber.fairbid.HyBidInterstitialAd
import com.fyber.fairbid.HyBidPmnInterstitialAd
import com.fyber.fairbid.VerveAdContainer
import com.fyber.fairbid.VerveAdDisplayAdapter
import com.fyber.fairbid.VerveSdkApiWrapper
import com.fyber.fairbid.ads.RequestFailure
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

import net.pubnative.lite.sdk.HyBid
import net.pubnative.lite.sdk.vpaid.enums.AudioState

/**
 * Every constructor argument is passed unchanged to NetworkAdapter; this class adds only
 * HyBid-specific behaviour on top of the base class's shared services.
 */
class VerveAdapter @Keep constructor(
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
), ProgrammaticNetworkAdapter {

    companion object {
        /**
         * Runs from the HyBid.initialize callback, so the start result is recorded only once HyBid
         * reports back. adapterStarted is set before the buffered consent is replayed. If no
         * consent arrived before start, the replayed value is -1, which matches no branch in
         * setGdprConsent, so nothing is sent to HyBid.
         */
        private fun onHyBidInitialised(adapter: VerveAdapter, success: Boolean) {
            adapter.adapterStarted.set(success)
            if (success) {
                Logger.debug("Verve Adapter - Verve finished initialization with success")
                adapter.setGdprConsent(adapter.pendingGdprConsent)
            } else {
                Logger.error("Verve Adapter - Verve finished initialization with failure")
            }
        }

        private const val TOKEN_KEY: String = "app_token"
        private const val BIDDER_APP_ID_KEY: String = "bidder_app_id"
    }

    private val classUtils = Utils()
    private val hyBidHelper = VerveSdkApiWrapper()
    /**
     * -1 marks that no consent has been received yet. Only 0 (deny) and 1 (grant) have any effect
     * when the value is replayed.
     */
    private var pendingGdprConsent = -1
    private var testMode: Boolean = false

    override fun getIconResource(): Int = R.drawable.fb_ic_network_verve
    /**
     * Tells the base class that starting completes through the HyBid callback rather than when
     * onStart returns.
     */
    override fun isAdapterStartAsync(): Boolean = true

    var appToken: String? = null
    var bidderAppId : String? = null

    override fun onInit() {
        appToken = configuration?.getValue(TOKEN_KEY)
        bidderAppId = configuration?.getValue(BIDDER_APP_ID_KEY)

        // Only the case where both keys are absent fails; either credential on its own is enough
        // to continue.
        if (appToken.isNullOrEmpty() && bidderAppId.isNullOrEmpty()){
            throw AdapterException(
                AdapterErrorCode.NOT_CONFIGURED,
                "Verve's credentials 'app_token' and 'bidder_app_id' keys are missing or contain empty values. Verve adapter will not start."
            )
        }
    }

    override fun onStart() {
        // HyBid.initialize takes an Application, so any other Context is reported as a start
        // failure through adapterStarted rather than thrown.
        if (context !is Application) {
            val e = AdapterException(
                AdapterErrorCode.UNKNOWN,
                "Application Context is not of type 'Application'. It's '${context.javaClass}' instead. This should never happen ™. Verve adapter will not start."
            )
            adapterStarted.setException(e)
            return
        }

        if (!appToken.isNullOrEmpty() || !bidderAppId.isNullOrEmpty()) {
            val isTaggedForChildren = user.isChild
            Logger.debug("VerveAdapter - setting COPPA flag with the value of $isTaggedForChildren")
            HyBid.setCoppaEnabled(isTaggedForChildren)

            // The app token wins when both are set. For example, appToken "" with bidderAppId "x"
            // gives "x", while appToken "a" with bidderAppId "x" gives "a".
            val token = if (appToken.isNullOrEmpty()) bidderAppId else appToken

            // The lambda captures this adapter so the static companion helper can update its
            // started state and pending consent.
            HyBid.initialize(token, context as Application) { success ->
                onHyBidInitialised(this@VerveAdapter, success)
            }
        } else {
            throw AdapterException(
                AdapterErrorCode.NOT_CONFIGURED,
                "Verve's credentials 'app_token' and 'bidder_app_id' keys are missing or contain empty values. Verve adapter will not start."
            )
        }
    }

    override val areCredentialsAvailable: Boolean
        get() = !appToken.isNullOrEmpty() || !bidderAppId.isNullOrEmpty()

    /**
     * When a key is missing, the token line shows "null" through string templating, while the
     * bidder line falls back to an empty value.
     */
    override fun getCredentialsInfo(): MutableList<String> {
        val appTokenInfo = "App auth token: ${configuration?.getValue(TOKEN_KEY)}"
        val bidderAppIdInfo = "Bidder app id: ${configuration?.getValue(BIDDER_APP_ID_KEY) ?: ""}"
        return mutableListOf(appTokenInfo, bidderAppIdInfo)
    }

    override val hasTestMode: Boolean = true

    override fun setTestMode(enabled: Boolean) {
        // The flag is kept locally because getTestModeInfo reads it back; HyBid is told at the
        // same time.
        testMode = enabled
        HyBid.setTestMode(enabled)
    }

    override fun getTestModeInfo() = testMode.getBiddingOnlyTestModeInfo()

    override fun getInstanceNameResource(): Int = R.string.fb_ts_network_instance_zone_id

    override fun getPermissions(): List<String> {
        return emptyList()
    }

    override val minimumSupportedVersion: String = "2.15.0"

    /**
     * Fully qualified names of the HyBid activities this adapter reports for its interstitial and
     * rewarded formats.
     */
    override fun getActivities(): List<String> = listOf(
        "net.pubnative.lite.sdk.interstitial.activity.MraidInterstitialActivity",
        "net.pubnative.lite.sdk.interstitial.activity.VastInterstitialActivity",
        "net.pubnative.lite.sdk.rewarded.activity.VastRewardedActivity"
    )

    override fun isOnBoard(): Boolean {
        return getAdapterDisabledReason() == null
    }

    override fun getAdapterDisabledReason(): AdapterDisabledReason? {
        // Detects the SDK by class name at runtime, so a missing dependency disables the adapter
        // instead of failing with a class-loading error.
        if (!classUtils._classExists("net.pubnative.lite.sdk.HyBid")) {
            Logger.format(
                "VerveAdapter - %s not 'on board': class %s not found in the class path. Make sure you've declared the Verve dependency correctly.",
                marketingName, "net.pubnative.lite.sdk.HyBid"
            )
            return AdapterDisabledReason.SDK_NOT_INTEGRATED
        }

        return null
    }

    override val network: Network = Network.VERVE

    override val marketingVersion: String get() {
        // Reads HYBID_VERSION by class and field name and returns "not found" when it cannot be
        // read.
        return classUtils._getValueWithoutInlining("net.pubnative.lite.sdk.HyBid", "HYBID_VERSION", "not found")
    }

    override val allAdTypeCapabilities: EnumSet<Constants.AdType> get() {
        return EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED, Constants.AdType.BANNER)
    }

    override fun getProgrammaticSessionInfo(
        network: NetworkModel,
        mediationRequest: MediationRequest
    ): ProgrammaticSessionInfo {
        // Signal data comes straight from HyBid, and a missing bidderAppId is sent as an empty
        // string instead of null.
        val customRequestSignalData = HyBid.getCustomRequestSignalData()
        return ProgrammaticSessionInfo(
            network.name,
            bidderAppId ?: "",
            customRequestSignalData
        )
    }

    override fun setGdprConsent(gdprConsent: Int) {
        Logger.debug("$marketingName SDK called with gdprConsent = $gdprConsent")
        // After start, 0 denies and 1 grants consent, and any other value is ignored. Before
        // start, only the latest value is kept, overwriting earlier calls, and it is applied once
        // onHyBidInitialised succeeds.
        if (isAdapterStarted) {
            when (gdprConsent) {
                0 -> HyBid.getUserDataManager().denyConsent()
                1 -> HyBid.getUserDataManager().grantConsent()
            }
        } else {
            Logger.debug("VerveAdapter - setGdprConsent() - $marketingName : ($canonicalName) does not support setting the GDPR consent before initialising. Keeping it for after init...")
            pendingGdprConsent = gdprConsent
        }
    }

    override fun muteAdsOnStart(muted: Boolean) {
        // Applies globally through HyBid, so it affects every later video ad and not a single
        // placement.
        val audioState = if (muted) AudioState.MUTED else AudioState.ON
        HyBid.setVideoAudioStatus(audioState)
    }

    override fun performNetworkFetch(options: FetchOptions): SettableFuture<DisplayableFetchResult> {
        var id = options.networkInstanceId
        // Without a zone ID, no HyBid loader is created; the caller receives a future that is
        // already completed with a configuration failure.
        if (id.isEmpty()) {
            val future = SettableFuture.create<DisplayableFetchResult>()
            future.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.CONFIGURATION_ERROR,
                        "Zone ID not found"
                    )
                )
            )
            return future
        }

        // A programmatic load that yields no future falls back to a regular load
        return when (options.adType) {
            Constants.AdType.INTERSTITIAL -> {
                // The return inside let leaves performNetworkFetch itself, not just this branch,
                // so the regular loader below runs only when the programmatic loader returns null.
                if (options.pmnAd != null) {
                    HyBidPmnInterstitialAd(hyBidHelper, context, id).load(options)?.let { pmn ->
                        return pmn
                    }
                }
                // The regular interstitial loader also receives appToken, which the programmatic
                // loader does not.
                HyBidInterstitialAd(hyBidHelper, context, id, appToken).load(options)
            }
            Constants.AdType.REWARDED -> {
                // Follows the same programmatic-first order as interstitials, using the rewarded
                // loader pair instead.
                if (options.pmnAd != null) {
                    VerveAdDisplayAdapter(hyBidHelper, context, id).load(options)?.let { pmn ->
                        return pmn
                    }
                }
                VerveAdContainer(hyBidHelper, context, id, appToken).load(options)
            }
            // Banners have no programmatic path, and their loader is the only one given the
            // UI-thread executor.
            Constants.AdType.BANNER ->
                HyBidAdLoader(hyBidHelper, context, id, appToken, uiThreadExecutorService).load(options)
            else -> {
                // Ad types outside the advertised capability set end in an internal failure,
                // returned as a future that is already completed.
                val future = SettableFuture.create<DisplayableFetchResult>()
                future.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.INTERNAL,
                            "Unknown Ad Type"
                        )
                    )
                )
                future
            }
        }
    }

}
