/*
 * Connects Google Ad Manager to the mediation layer as an adapter built on the shared Google base
 * adapter, which is typed for Ad Manager requests and interstitial load callbacks. The constructor
 * passes every dependency to the base class together with the default GAM network spec. The class
 * itself supplies the network's identity values, a request factory object that it also returns as
 * its SDK wrapper, and a fetcher factory for each ad type.
 */
package com.fyber.fairbid.sdk.mediation.adapter.google.gam

import android.content.Context
import android.os.Bundle
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import com.fyber.fairbid.GamAdRequestFactory
import com.fyber.fairbid.GamNetworkSpec
import com.fyber.fairbid.GoogleRewardedLoader
import com.fyber.fairbid.AdMobBannerAdapter
import com.fyber.fairbid.AdFetcher
import com.fyber.fairbid.InterstitialAdAdapter
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.internal.utils.DeviceUtils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.mediation.adapter.google.GoogleBaseNetworkAdapter
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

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
    user: IUser
) : GoogleBaseNetworkAdapter<AdManagerAdRequest, AdManagerInterstitialAdLoadCallback>(
    GamNetworkSpec.DEFAULT,
    context, activityProvider, clockHelper, fetchResultFactory, adImageReporter, screenUtils,
    executorService, uiThreadExecutorService, locationProvider, genericUtils, deviceUtils,
    fairBidListenerHandler, placementsHandler, onScreenAdTracker, user
) {

    override val network = Network.GAM
    /**
     * getSdkWrapper returns this same field, so the base class's SDK wrapper and adLoaderFactory
     * refer to one GamAdRequestFactory object.
     */
    val adLoaderFactory = GamAdRequestFactory
    override fun getSdkWrapper() = adLoaderFactory
    override val networkTag = "GAM"
    @DrawableRes
    override val iconResource = R.drawable.fb_ic_network_gam

    /**
     * Builds the fetcher for one ad type. The interstitial and rewarded fetchers each get a new
     * activity verifier made for their type, plus this adapter. The banner fetcher instead gets
     * screen utilities and the adapter passed in as googleBaseNetworkAdapter, and takes the bundle
     * before the context.
     */
    override fun createNetworkFetcher(
        adType: Constants.AdType,
        baseBundle: Bundle,
        context: Context,
        activityProvider: ActivityProvider,
        uiThreadExecutorService: ExecutorService,
        executorService: ScheduledExecutorService,
        googleBaseNetworkAdapter: GoogleBaseNetworkAdapter<AdManagerAdRequest, AdManagerInterstitialAdLoadCallback>
    ): AdFetcher = when (adType) {
        // createActivityVerifier runs each time a fetcher is built, so fetchers never share a
        // verifier.
        Constants.AdType.INTERSTITIAL -> {
            InterstitialAdAdapter(
                context,
                baseBundle,
                activityProvider,
                uiThreadExecutorService,
                executorService,
                createActivityVerifier(adType),
                this
            )
        }
        Constants.AdType.REWARDED -> {
            GoogleRewardedLoader(
                context,
                baseBundle,
                activityProvider,
                uiThreadExecutorService,
                executorService,
                createActivityVerifier(adType),
                this
            )
        }
        // No activity provider or scheduled executor is passed here; the banner fetcher works from
        // the UI-thread executor alone.
        Constants.AdType.BANNER -> {
            AdMobBannerAdapter(
                baseBundle,
                context,
                uiThreadExecutorService,
                screenUtils,
                googleBaseNetworkAdapter
            )
        }
        // The when is used as an expression and has no else branch, so its four branches must
        // cover every AdType constant. Adding a constant to the enum will not compile until it is
        // handled here. Reaching UNKNOWN throws instead of returning a fetcher.
        Constants.AdType.UNKNOWN -> throw IllegalStateException("This should not happen at this stage")
    }
}
