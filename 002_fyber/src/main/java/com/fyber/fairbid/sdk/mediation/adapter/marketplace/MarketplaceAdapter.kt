/*
 * Connects the mediation layer to the marketplace exchange through one bridge, which is built when
 * the adapter is constructed. The base NetworkAdapter drives it: onInit handles set-up, and each
 * fetch arrives in performNetworkFetch with an auction response that was obtained elsewhere. That
 * method picks a cached-ad class by ad type and hands it the shared bridge together with the
 * response's JSON and metadata. It returns a future that the cached ad completes, or that the
 * method itself completes with an internal failure when input is missing or the type is unknown.
 */
package com.fyber.fairbid.sdk.mediation.adapter.marketplace

import android.Manifest
import android.content.Context

import androidx.annotation.Keep

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.CachedMarketplaceBannerAd
import com.fyber.fairbid.MarketplaceCachedInterstitialAd
import com.fyber.fairbid.CachedRewardedAd
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.internal.utils.DeviceUtils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridge

import java.util.EnumSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

class MarketplaceAdapter @Keep @JvmOverloads constructor(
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
    appId: String,
    user: IUser,
    fairBidSdkVersion: String = "3.54.0",
    loggingEnabled: Boolean = Logger.isEnabled()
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
    ) {

    /**
     * Created once per adapter instance. The mute setting and every cached ad built in
     * performNetworkFetch share this same object.
     */
    private val bridge = MarketplaceBridge.initialize(context, appId, fairBidSdkVersion, loggingEnabled)

    override fun shouldStartOnInit(): Boolean = true

    override val iconResource: Int = R.drawable.fb_dt_turbine

    override val isOnBoard: Boolean
        get() = true

    override fun getNetwork(): Network = Network.FYBERMARKETPLACE

    override fun getMarketingVersion(): String = MarketplaceBridge.getVersion()

    override fun getAllAdTypeCapabilities(): EnumSet<Constants.AdType> =
        EnumSet.of<Constants.AdType>(
            Constants.AdType.INTERSTITIAL,
            Constants.AdType.REWARDED,
            Constants.AdType.BANNER
        )

    /**
     * Muting is applied on the shared bridge, so it reaches every ad that this adapter creates.
     */
    override fun muteAdsOnStart(mute: Boolean) {
        bridge.setMuted(mute)
    }

    override val minimumSupportedVersion: String
        get() = "8.3.1"

    /**
     * Lists only network access; the adapter declares no location or storage permission.
     */
    override val permissions: List<String>
        get() = listOf(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET)

    override val areCredentialsAvailable: Boolean
        get() = true

    /**
     * Nothing is listed here, and areCredentialsAvailable always returns true, so this adapter
     * reports no credentials to collect.
     */
    override val credentialsInfo: List<String>
        get() = emptyList()

    override val isMRECSupported: Boolean = true

    override fun onInit() {
        Logger.debug("MarketplaceAdapter - Initializing DT Exchange...")
        // The audience is flagged as a child only when the advertising ID is disabled. Nothing in
        // this adapter ever clears that flag.
        if (isAdvertisingIdDisabled) {
            Logger.debug(
                "MarketplaceAdapter - The advertising ID is disabled - " +
                    "calling InneractiveAdManager.currentAudienceIsAChild()…"
            )
            InneractiveAdManager.currentAudienceIsAChild()
        }
    }

    /**
     * Left empty because the bridge is already set up during construction and onInit handles the
     * child flag.
     */
    override fun onStart() {
    }

    /**
     * The consent value is only logged and never given to the bridge.
     */
    override fun setGdprConsent(iabConsentString: Int) {
        // Consent is not forwarded here; it travels with the auction request.
        Logger.debug("$marketingName - the consent is passed on the auction.")
    }

    override fun getActivities(): List<String> = listOf(
        "com.fyber.inneractive.sdk.activities.InneractiveInternalBrowserActivity",
        "com.fyber.inneractive.sdk.activities.InneractiveRichMediaVideoPlayerActivityCore",
        "com.fyber.inneractive.sdk.activities.InneractiveFullscreenAdActivity"
    )

    /**
     * Needs the auction response from the fetch options: it builds no bid request of its own and
     * only loads the bid it is given.
     */
    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val future = SettableFuture.create<DisplayableFetchResult>()

        val auctionResponse = fetchOptions.marketplaceAuctionResponse
        // A missing placement or a missing id gives null here, which sends control to the failure
        // branch.
        val placementId = fetchOptions.placement?.id?.toString()

        if (auctionResponse != null && placementId != null) {
            val bidInfo = auctionResponse.json
            val headers = auctionResponse.metadata

            // Used as an expression over the enum, this when must cover every AdType. A new enum
            // value stops compilation until a branch for it is added.
            val cachedAd = when (fetchOptions.adType) {
                Constants.AdType.INTERSTITIAL -> MarketplaceCachedInterstitialAd(
                    activityProvider,
                    placementId,
                    bridge,
                    executorService,
                    AdDisplay.newBuilder().build()
                )
                Constants.AdType.REWARDED -> CachedRewardedAd(
                    activityProvider,
                    placementId,
                    bridge,
                    executorService,
                    AdDisplay.newBuilder().build()
                )
                // Banners get the UI-thread executor and the context instead of the activity
                // provider and background executor that the full-screen types use.
                Constants.AdType.BANNER -> CachedMarketplaceBannerAd(
                    uiThreadExecutorService,
                    placementId,
                    bridge,
                    context,
                    AdDisplay.newBuilder().build()
                )
                // Completes the future at once and yields null, so the load call below does
                // nothing.
                Constants.AdType.UNKNOWN -> {
                    Logger.error("MarketplaceAdapter - fetch for marketplace adapter called for an UNKNOWN ad format. This should never happen™ and it's probably a 🐞")
                    future.set(
                        DisplayableFetchResult(
                            FetchFailure(
                                RequestFailure.INTERNAL,
                                "fetch for marketplace adapter called for an UNKNOWN ad format. " +
                                        "This should never happen™ and it's probably a 🐞"
                            )
                        )
                    )
                    null
                }
            }
            // Otherwise the cached ad receives the future and is expected to complete it with the
            // load outcome. When cachedAd is null the ?. call is skipped, because the future is
            // already set.
            cachedAd?.load(future, bidInfo, headers)
        } else {
            // The placement is checked first, so when both values are missing the message names
            // the placement. For example, a null placement and a null response give "Missing
            // placement in the fetch options".
            val errorMessage =
                if (placementId == null) "Missing placement in the fetch options" else "Missing auction response"
            future.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.INTERNAL,
                        errorMessage
                    )
                )
            )
        }

        // On the load path the future may still be pending when it is returned. On both failure
        // paths it is already set.
        return future
    }
}
