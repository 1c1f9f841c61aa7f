/*
 * Connects the BidMachine SDK to the bidding adapter framework. Setup runs in two steps: onInit
 * reads the required source_id, and onStart switches test mode and begins SDK initialization. Only
 * the initialization callback marks the adapter as started. Each fetch builds a new per-type
 * displayable adapter, records it under its instance id in one of three maps held by adFactory,
 * and returns that adapter's future. Privacy settings are forwarded straight to the SDK, and bid
 * and auction prices are read from ads cached in the ready or dirty state.
 */
package com.fyber.fairbid.sdk.mediation.adapter.bidmachine

import android.content.Context
import androidx.annotation.Keep
import com.fyber.fairbid.AdStateRegistry
import com.fyber.fairbid.BiddingNetworkAdapter
import com.fyber.fairbid.BidMachineBannerAdapter
import com.fyber.fairbid.BidMachineCachedAd
import com.fyber.fairbid.BidMachineInitializer
import com.fyber.fairbid.BidMachineInterstitialAdapter
import com.fyber.fairbid.BidMachineRewardedAdapter
import com.fyber.fairbid.ClassExistence
import com.fyber.fairbid.DisplayableAdapter
import com.fyber.fairbid.FetchState
import com.fyber.fairbid.StartFailureReason
import com.fyber.fairbid.ads.RequestFailure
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
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.FetchConstraintsWhileOnScreen
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import io.bidmachine.BidMachine
import java.util.EnumSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

class BidMachineAdapter @Keep constructor(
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
) : BiddingNetworkAdapter(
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
) {

    /**
     * Holds a reference to the shared BidMachineInitializer object, so every adapter instance uses
     * the same initializer.
     */
    private val bidMachineWrapper: BidMachineInitializer = BidMachineInitializer
    /**
     * Holds the context and screenUtils passed to new per-type adapters, plus the maps that record
     * them: fetchCache for interstitials, bidCache for rewarded ads and displayCache for banners.
     */
    private val adFactory: AdStateRegistry = AdStateRegistry(context, screenUtils)
    /**
     * Assigned only in onInit, and onStart reads it, so onInit must run first or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sourceId: String
    /**
     * Changed by onStart and setTestMode, and reported back through getTestModeInfo.
     */
    private var testModeEnabled: Boolean = false

    override fun onInit() {
        // A missing configuration, a missing key and an empty value all give null here, and each
        // case stops the start with NOT_CONFIGURED.
        sourceId = configuration?.getValue("source_id").takeUnless {
            it.isNullOrEmpty()
        } ?: throw AdapterException(
            StartFailureReason.NOT_CONFIGURED,
            "No source_id provided for BidMachine."
        )
    }

    override fun shouldStartOnInit(): Boolean = true

    override fun onStart() {
        // True if the store flag is set or the config's test_mode is "true", compared without
        // case; a missing config makes toBoolean on null, which gives false.
        testModeEnabled = adapterStore.isTestModeEnabled() || configuration
            ?.optValue("test_mode", "false").toBoolean()
        BidMachine.setTestMode(testModeEnabled)

        // Initialization is asynchronous: adapterStarted turns true only when this callback runs,
        // which is why isAdapterStartAsync returns true.
        bidMachineWrapper.initialize(context, sourceId) {
            Logger.debug("BidMachineAdapter - BidMachine SDK initialized")
            adapterStarted.set(true)
        }

        // Copies the logger's enabled state into the SDK once, at start; later changes to the
        // logger are not passed on.
        Logger.isEnabled().apply {
            BidMachine.setLoggingEnabled(this)
        }
    }

    override fun isAdapterStartAsync(): Boolean = true

    override fun getPermissions() = listOf(
        "android.permission.INTERNET",
        "android.permission.ACCESS_NETWORK_STATE"
    )

    override fun getActivities() = listOf(
        "io.bidmachine.nativead.view.VideoPlayerActivity"
    )

    /**
     * Reports the SDK as present when its main class can be found at runtime.
     */
    override fun isOnBoard(): Boolean =
        ClassExistence.classExists("io.bidmachine.BidMachine", "classExists(\"io.bidmachine.BidMachine\")")

    override fun getNetwork() = Network.BID_MACHINE

    override fun getIconResource() = R.drawable.fb_ic_bidmachine

    override fun getAllAdTypeCapabilities(): EnumSet<AdType> = EnumSet.of(
        AdType.BANNER,
        AdType.INTERSTITIAL,
        AdType.REWARDED
    )

    /**
     * Reads the SDK's VERSION field by name and falls back to "unknown" when it can't be read.
     */
    override fun getMarketingVersion(): String =
        Utils.getValueWithoutInlining("io.bidmachine.BidMachine", "VERSION", "unknown")

    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("BidMachineAdapter - performNetworkFetch")

        // An empty instance id returns a future that is already completed with
        // CONFIGURATION_ERROR, so no adapter is created and nothing is cached.
        val networkInstanceId = fetchOptions.networkInstanceId
            .takeIf(String::isNotEmpty)
            ?: return SettableFuture.create<DisplayableFetchResult>().apply {
                set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.CONFIGURATION_ERROR,
                            "Placement ID was empty",
                        )
                    )
                )
            }

        val adType = fetchOptions.adType
        return when (adType) {
            in listOf(
                AdType.BANNER,
                AdType.REWARDED,
                AdType.INTERSTITIAL,
            ) -> {
                // A new adapter is built on every fetch, and the map assignment replaces any
                // earlier adapter stored under the same instance id. The else branch can't be
                // reached, because the outer check already limits adType to these three values.
                val adapter: DisplayableAdapter = when (adType) {
                    AdType.INTERSTITIAL -> BidMachineInterstitialAdapter(
                        adFactory.context,
                        networkInstanceId
                    ).also {
                        adFactory.fetchCache[networkInstanceId] = it
                    }
                    AdType.REWARDED -> BidMachineRewardedAdapter(
                        adFactory.context,
                        networkInstanceId
                    ).also {
                        adFactory.bidCache[networkInstanceId] = it
                    }
                    AdType.BANNER -> BidMachineBannerAdapter(
                        networkInstanceId,
                        adFactory.screenUtils,
                        adFactory.context
                    ).also {
                        adFactory.displayCache[networkInstanceId] = it
                    }

                    else -> {
                        throw IllegalArgumentException("Cannot provide adapter for type $adType")
                    }
                }
                // Returns the per-type adapter's own future, so the fetch result comes straight
                // from that adapter.
                adapter.fetch(fetchOptions)
            }
            else -> {
                // Any ad type other than banner, interstitial or rewarded gets a failed future
                // with INTERNAL, and no exception is thrown.
                SettableFuture.create<DisplayableFetchResult>().apply {
                    set(
                        DisplayableFetchResult(
                            FetchFailure(
                                RequestFailure.INTERNAL,
                                "Unsupported ad type",
                            )
                        )
                    )
                }
            }
        }
    }

    override fun setGdprConsent(consent: Int) {
        // Only a value of 1 grants consent; 0, -1 and any other number are sent as no consent.
        BidMachine.setConsentConfig(consent == 1, null)
    }

    override fun setCcpaString(ccpaString: String) {
        // The base class records the string first, and then the same value is passed to the SDK.
        super.setCcpaString(ccpaString)
        BidMachine.setUSPrivacyString(ccpaString)
    }

    override fun clearCcpaString() {
        super.clearCcpaString()
        // Passing null clears the US privacy string inside the SDK as well.
        BidMachine.setUSPrivacyString(null)
    }

    override fun muteAdsOnStart(muted: Boolean) { /* no-op */ }

    /**
     * Credentials count as available whenever source_id is configured; the value is not validated
     * here.
     */
    override fun getAreCredentialsAvailable(): Boolean = !isConfigEmpty("source_id")

    /**
     * If there is no configuration, the template prints "Source Id: null" instead of failing.
     */
    override fun getCredentialsInfo(): List<String> = listOf(
        "Source Id: ${configuration?.getValue("source_id")}"
    )

    override fun getBidPrice(adType: AdType, instanceId: String): Double? {
        // Only cached ads in the ready or dirty state are considered; when there is none, the safe
        // call returns null instead of a price.
        return (getCachedAd(adType, instanceId, listOf(FetchState.ready, FetchState.dirty)) as BidMachineCachedAd?)
            ?.bidPrice
    }

    override fun getAuctionPrice(adType: AdType, instanceId: String): Double? {
        return (getCachedAd(adType, instanceId, listOf(FetchState.ready, FetchState.dirty)) as BidMachineCachedAd?)
            ?.auctionPrice
    }

    /**
     * Fetches are allowed for every placement even while an ad is on screen.
     */
    override fun getFetchConstraintsWhileShowing(): FetchConstraintsWhileOnScreen =
        FetchConstraintsWhileOnScreen.ALL

    override fun isMRECSupported(): Boolean = true

    override fun getInstanceNameResource() = R.string.fb_ts_network_instance_source_id

    override fun getHasTestMode(): Boolean = true

    /**
     * Lets test mode be switched at runtime, keeping the stored flag and the SDK setting in sync.
     */
    override fun setTestMode(testMode: Boolean) {
        testModeEnabled = testMode
        BidMachine.setTestMode(testMode)
    }

    override val minimumSupportedVersion: String
        get() = "2.4.2"

    /**
     * No test-mode detail string is given; only the current flag is reported.
     */
    override fun getTestModeInfo(): Pair<String?, Boolean> = null to testModeEnabled
}
