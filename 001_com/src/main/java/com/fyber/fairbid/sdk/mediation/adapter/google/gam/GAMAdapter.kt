/*
 * Connects the mediation layer to Google Ad Manager. It plugs the Ad Manager request and
 * interstitial-callback types, the GAM interceptor and the GamApiWrapper singleton into the shared
 * Google base adapter, which holds the common fetch and display behaviour. The one method with
 * logic, createAdLoader, picks a loader per ad type: banner, rewarded and interstitial each get a
 * new loader object, while native and MREC throw. The class does not implement
 * ProgrammaticNetworkAdapter, so it offers no programmatic session info.
 */
package com.fyber.fairbid.sdk.mediation.adapter.google.gam

import android.content.Context
import android.os.Bundle

import androidx.annotation.Keep

import com.fyber.fairbid.adtransparency.interceptors.google.gam.GAMInterceptor
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.GoogleBannerAdLoader
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.internal.utils.DeviceUtils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.FetchCacheKeyPlacementIdProvider
import com.fyber.fairbid.mediation.abstr.protocol.TpnAdLoader
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import com.fyber.fairbid.TpnRewardedAdLoader
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.mediation.adapter.google.GoogleBaseNetworkAdapter
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import com.fyber.fairbid.GamApiWrapper
import com.fyber.fairbid.AdapterConfig
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback

import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

/**
 * Every constructor argument is forwarded unchanged to the base adapter together with
 * GAMInterceptor. The Ad Manager request and interstitial-callback types fix which SDK request and
 * callback the base class works with.
 */
class GAMAdapter @Keep constructor(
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
) : GoogleBaseNetworkAdapter<AdManagerAdRequest, AdManagerInterstitialAdLoadCallback>(
    GAMInterceptor,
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

    override val network: Network = Network.GAM
    override fun getIconResource() =
        R.drawable.fb_ic_network_gam
    /**
     * googleSdk is the Ad Manager wrapper singleton rather than a new instance, so all GAM adapter
     * instances share it.
     */
    override val googleSdk: GamApiWrapper = GamApiWrapper
    override val logPrefix = "GAM"

    /**
     * Creates a new loader on every call based only on adType. Banner is built with the passed-in
     * googleBaseNetworkAdapter, while rewarded and interstitial pass this adapter and an activity
     * handler created for the same ad type.
     */
    override fun createAdLoader(
        adType: Constants.AdType,
        baseBundle: Bundle,
        context: Context,
        activityProvider: ActivityProvider,
        uiThreadExecutorService: ExecutorService,
        executorService: ScheduledExecutorService,
        googleBaseNetworkAdapter: GoogleBaseNetworkAdapter<*, *>
    ): TpnAdLoader {
        return when (adType) {
            Constants.AdType.BANNER -> {
                GoogleBannerAdLoader(
                    baseBundle,
                    context,
                    uiThreadExecutorService,
                    screenUtils,
                    googleBaseNetworkAdapter
                )
            }
            // Native and MREC have no GAM loader here, so either type reaching this factory ends
            // in IllegalStateException rather than a loader.
            Constants.AdType.NATIVE,
            Constants.AdType.MREC, Constants.AdType.UNKNOWN -> {
                throw IllegalStateException("This should not happen at this stage")
            }
            Constants.AdType.REWARDED -> {
                TpnRewardedAdLoader(
                    context,
                    baseBundle,
                    activityProvider,
                    uiThreadExecutorService,
                    executorService,
                    createActivityHandler(adType),
                    this
                )
            }
            // Interstitials are served by AdapterConfig, which takes the same arguments as the
            // rewarded loader above.
            Constants.AdType.INTERSTITIAL -> {
                AdapterConfig(
                    context,
                    baseBundle,
                    activityProvider,
                    uiThreadExecutorService,
                    executorService,
                    createActivityHandler(adType),
                    this
                )
            }
        }
    }

}
