/*
 * Connects the DT Exchange marketplace to the mediation layer as a NetworkAdapter. It reports
 * fixed capabilities (ad types, permissions, activities, versions) and turns each fetch into a
 * cached ad object. All of these ad objects share one MarketplaceBridge, created when the adapter
 * is constructed, so muting and loading both go through it. A fetch does no bidding of its own: it
 * needs an auction response already attached to FetchOptions, and it hands that response body to
 * the cached ad matching the requested format, which later completes the returned future.
 */
package com.fyber.fairbid.sdk.mediation.adapter.marketplace

import android.content.Context
import androidx.annotation.Keep
import com.fyber.fairbid.MarketplaceCachedBannerAd
import com.fyber.fairbid.MarketplaceCachedInterstitialAd
import com.fyber.fairbid.MarketplaceCachedNativeAd
import com.fyber.fairbid.MarketplaceCachedRewardedAd
import com.fyber.fairbid.MarketplaceNativeAssets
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
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.FetchCacheKeyPlacementIdProvider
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
    fairBidSdkVersion: String = "3.68.1",
    placementIdProvider: FetchCacheKeyPlacementIdProvider,
    loggingEnabled: Boolean = Logger.isEnabled()
): NetworkAdapter(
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
     * Built during construction, so creating the adapter also initializes the bridge with the app
     * id, SDK version and logging flag. Every cached ad from performNetworkFetch receives this
     * same instance.
     */
    val marketplaceBridge: MarketplaceBridge =
        MarketplaceBridge.initialize(context, appId, fairBidSdkVersion, loggingEnabled)

    /**
     * Leaves out UNKNOWN, the one format that performNetworkFetch turns into an immediate failure.
     */
    private val supportedAdTypes: EnumSet<Constants.AdType> = EnumSet.of(
        Constants.AdType.INTERSTITIAL,
        Constants.AdType.REWARDED,
        Constants.AdType.BANNER,
        Constants.AdType.NATIVE
    )

    private val requiredPermissions: List<String> = listOf(
        "android.permission.ACCESS_NETWORK_STATE",
        "android.permission.INTERNET"
    )

    /**
     * Fully qualified activity class names, returned unchanged by getActivities.
     */
    private val adActivities: List<String> = listOf(
        "com.fyber.inneractive.sdk.activities.InneractiveInternalBrowserActivity",
        "com.fyber.inneractive.sdk.activities.InneractiveRichMediaVideoPlayerActivityCore",
        "com.fyber.inneractive.sdk.activities.InneractiveFullscreenAdActivity"
    )

    override fun shouldStartOnInit(): Boolean = true

    override fun isOnBoard(): Boolean = true

    override val network: Network get() = Network.FYBERMARKETPLACE

    override val marketingVersion: String get() = MarketplaceBridge.getVersion()

    override val allAdTypeCapabilities: EnumSet<Constants.AdType> get() = supportedAdTypes

    override val requiredNativeAdAssets get() = MarketplaceNativeAssets.requiredAssets

    /**
     * Sets mute state on the shared bridge, not on any one ad, so it covers every ad loaded
     * through it.
     */
    override fun muteAdsOnStart(muted: Boolean) {
        marketplaceBridge.setMuted(muted)
    }

    override val minimumSupportedVersion: String get() = "8.5.1"

    override fun getPermissions(): List<String> = requiredPermissions

    /**
     * Always reports credentials as present while listing none; the only account value this
     * adapter takes is appId, which goes to the bridge.
     */
    override val areCredentialsAvailable: Boolean get() = true

    override fun getCredentialsInfo(): List<String> = emptyList()

    override val isMRECSupported: Boolean get() = true

    override fun onInit() {
        Logger.debug("MarketplaceAdapter - Initializing DT Exchange...")
        // When the advertising ID is disabled, the audience is flagged as a child during init,
        // before any fetch can run.
        if (isAdvertisingIdDisabled) {
            Logger.debug("MarketplaceAdapter - The advertising ID is disabled - calling InneractiveAdManager.currentAudienceIsAChild()…")
            InneractiveAdManager.currentAudienceIsAChild()
        }
    }

    override fun onStart() {}

    /**
     * The consent value is ignored here and only logged, because consent travels with the auction
     * instead.
     */
    override fun setGdprConsent(consent: Int) {
        Logger.debug("$marketingName - the consent is passed on the auction.")
    }

    override fun getActivities(): List<String> = adActivities

    override fun getIconResource(): Int = R.drawable.fb_dt_turbine

    /**
     * Always returns a future. It is already set when the auction response is missing or the
     * format is UNKNOWN; otherwise the cached ad's load call completes it.
     */
    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val settableFuture: SettableFuture<DisplayableFetchResult> = SettableFuture.create()
        val auctionResponse = fetchOptions.marketplaceAuctionResponse
        val placementId = fetchOptions.placement.id.toString()
        // Without an auction response there is nothing to load, so the future is completed at once
        // with an INTERNAL failure.
        if (auctionResponse == null) {
            return settableFuture.apply {
                set(DisplayableFetchResult(
                    FetchFailure(RequestFailure.INTERNAL, "Missing auction response")
                ))
            }
        }

        val responseBody = auctionResponse.auctionResponseBody
        val extras = auctionResponse.extras
        // Interstitial and rewarded ads get the activity provider and background executor. Banners
        // get the UI-thread executor and context, and native ads get only the context. For
        // example, adType BANNER yields a MarketplaceCachedBannerAd that runs on
        // uiThreadExecutorService.
        val fetchableAd =
            when (fetchOptions.adType) {
                Constants.AdType.INTERSTITIAL ->
                    MarketplaceCachedInterstitialAd(
                        activityProvider,
                        placementId,
                        marketplaceBridge,
                        executorService)
                Constants.AdType.REWARDED ->
                    MarketplaceCachedRewardedAd(
                        activityProvider,
                        placementId,
                        marketplaceBridge,
                        executorService)
                Constants.AdType.BANNER, Constants.AdType.MREC ->
                    MarketplaceCachedBannerAd(
                        uiThreadExecutorService,
                        placementId,
                        marketplaceBridge,
                        context)
                Constants.AdType.NATIVE ->
                    MarketplaceCachedNativeAd(
                        placementId,
                        marketplaceBridge,
                        context
                    )
                // Sets the failure on the future itself and yields null, so the load step below is
                // skipped for this format.
                Constants.AdType.UNKNOWN -> {
                    val message = "fetch for marketplace adapter called for an UNKNOWN ad format. This should never happen™ and it's probably a 🐞"
                    Logger.error("MarketplaceAdapter - $message")

                    settableFuture.set(DisplayableFetchResult(FetchFailure(
                        RequestFailure.INTERNAL,
                        message
                    )))
                    null
                }
            }

        // The safe call skips loading only in the UNKNOWN case, where the future has already been
        // set. Every other branch hands the response body and extras to load along with the
        // future.
        fetchableAd?.load(settableFuture, responseBody, extras)

        // The caller may get this future before it completes, since load sets it.
        return settableFuture
    }
}
