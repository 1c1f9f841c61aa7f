/*
 * Plugs the Google Mobile Ads SDK into the mediation layer as an adapter for interstitial,
 * rewarded and banner inventory. Every constructor argument passes straight to the Google base
 * adapter. This class adds a fixed request loader, a fetcher factory keyed by ad type and a
 * bidding-token path. createNetworkFetcher picks a loader class by ad type.
 * getProgrammaticSessionInfo builds a request bundle, asks the SDK to generate a QueryInfo and
 * blocks until the callback has run. The same loader serves as the base class's request builder
 * and builds the bidding request, so both paths create AdRequest objects the same way.
 */
package com.fyber.fairbid.sdk.mediation.adapter.google.admob

import android.content.Context
import android.os.Bundle
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import com.fyber.fairbid.AdFetcher
import com.fyber.fairbid.AdMobBannerAdapter
import com.fyber.fairbid.AdMobRequestLoader
import com.fyber.fairbid.GoogleAdapterType
import com.fyber.fairbid.GoogleInterstitialAdapter
import com.fyber.fairbid.GoogleRequestBuilder
import com.fyber.fairbid.GoogleRewardedLoader
import com.fyber.fairbid.ads.banner.BannerSize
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
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.mediation.adapter.google.GoogleBaseNetworkAdapter
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.query.QueryInfo
import com.google.android.gms.ads.query.QueryInfoGenerationCallback
import java.util.EnumSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

/**
 * Class to allow the SDK to use AdMob inventory.
 */
class AdMobAdapter @Keep constructor(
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
) : GoogleBaseNetworkAdapter<AdRequest, InterstitialAdLoadCallback>(
    GoogleAdapterType.ADMOB,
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

    override val network: Network
        get() = Network.ADMOB

    @DrawableRes
    override val iconResource: Int = R.drawable.fb_ic_network_admob

    /**
     * Holds the shared AdMobRequestLoader object: getRequestBuilder returns it, and the bidding
     * path calls createRequest on it.
     */
    val requestLoader: AdMobRequestLoader = AdMobRequestLoader

    override fun getRequestBuilder(): GoogleRequestBuilder<AdRequest, InterstitialAdLoadCallback> = requestLoader

    override fun createNetworkFetcher(
        adType: Constants.AdType,
        baseBundle: Bundle,
        context: Context,
        activityProvider: ActivityProvider,
        uiThreadExecutorService: ExecutorService,
        executorService: ScheduledExecutorService,
        googleBaseNetworkAdapter: GoogleBaseNetworkAdapter<AdRequest, InterstitialAdLoadCallback>
    ): AdFetcher {
        // Interstitial and rewarded loaders receive this adapter itself, while the banner adapter
        // receives the adapter passed in as an argument.
        return when (adType) {
            Constants.AdType.INTERSTITIAL -> {
                GoogleInterstitialAdapter(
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
            Constants.AdType.BANNER -> {
                AdMobBannerAdapter(
                    baseBundle,
                    context,
                    uiThreadExecutorService,
                    screenUtils,
                    googleBaseNetworkAdapter
                )
            }
            // UNKNOWN ends in an exception, so callers must settle the ad type before asking for a
            // fetcher.
            Constants.AdType.UNKNOWN -> {
                throw IllegalStateException("This should not happen at this stage")
            }
        }
    }

    override fun getNetworkTag(): String = "AdMob"

    override fun isBiddingRetrievalProcessAsync(): Boolean = true

    /**
     * Returns bidding session info for one network model, or null when its ad type has no AdFormat
     * or query generation fails. The calling thread waits on a one-count latch. That latch is
     * released at once for an unmapped type, and otherwise from onSuccess or onFailure of the SDK
     * callback.
     */
    override fun getProgrammaticSessionInfo(
        network: NetworkModel,
        mediationRequest: MediationRequest
    ): ProgrammaticSessionInfo? {
        // A count of one means await returns as soon as any single release point runs.
        val countDownLatch = CountDownLatch(1)
        // Written from the SDK callback and read after await; it stays null unless onSuccess runs.
        var programmaticSessionInfo: ProgrammaticSessionInfo? = null
        // Only the three listed ad types map to an AdFormat; for example, UNKNOWN gives null, and
        // the method returns null without calling the SDK.
        val adFormat = when (network.adType) {
            Constants.AdType.INTERSTITIAL -> AdFormat.INTERSTITIAL
            Constants.AdType.REWARDED -> AdFormat.REWARDED
            Constants.AdType.BANNER -> AdFormat.BANNER
            else -> null
        }
        if (adFormat == null) {
            countDownLatch.countDown()
        } else {
            val bundle = Bundle()
            bundle.putString("platform_name", "fyber")
            // When gdprConsent equals 0, one extra string entry goes into the bundle before the
            // request is built; any other value leaves it out.
            if (gdprConsent == 0) {
                bundle.putString("npa", "1")
            }

            // All three mapped types add the same request info, and banners may also add a size.
            when (network.adType) {
                Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED -> {
                    googleHelper.putRequestInfo(bundle, null, true)
                }
                Constants.AdType.BANNER -> {
                    val internalBannerOptions = mediationRequest.internalBannerOptions
                    val context = context
                    val screenUtils = screenUtils
                    googleHelper.putRequestInfo(bundle, null, true)
                    // Width and height are only added when banner options exist and the size is
                    // not MREC; an MREC request, or one without options, carries no size entries.
                    if (internalBannerOptions != null && internalBannerOptions.bannerSize != BannerSize.MREC) {
                        val adSize = googleHelper.getBannerAdSize(
                            context,
                            screenUtils,
                            internalBannerOptions
                        )
                        Logger.debug(
                            "Requesting an ad with size: $adSize"
                        )
                        // The computed AdSize dimensions are stored as ints under the adaptive
                        // banner keys, so the request created below carries them.
                        bundle.putInt("adaptive_banner_w", adSize.width)
                        bundle.putInt("adaptive_banner_h", adSize.height)
                    }
                }
                else -> {}
            }

            // The request is built from the bundle by the same loader used for normal ad loads.
            val adRequest = requestLoader.createRequest(bundle, null)
            QueryInfo.generate(
                context,
                adFormat,
                adRequest,
                object : QueryInfoGenerationCallback() {
                    override fun onSuccess(queryInfo: QueryInfo) {
                        // The session info pairs this adapter's canonicalName and app id with the
                        // generated query string.
                        programmaticSessionInfo = ProgrammaticSessionInfo(
                            this@AdMobAdapter.canonicalName,
                            getAppId(),
                            queryInfo.query
                        )
                        countDownLatch.countDown()
                    }

                    // Failure releases the latch without setting a result, so the method returns
                    // null and the error message is dropped.
                    override fun onFailure(errorMessage: String) {
                        countDownLatch.countDown()
                    }
                }
            )
        }

        // Blocks the calling thread until one release point has counted down, then returns
        // whatever the callback stored.
        countDownLatch.await()
        return programmaticSessionInfo
    }

    /**
     * Bidding advertises the same ad types as the adapter's general allAdTypeCapabilities set.
     */
    override fun getAllProgrammaticAdTypeCapabilities(): EnumSet<Constants.AdType> =
        allAdTypeCapabilities

    companion object {
        @JvmField
        var sessionVersion: Int = 0
    }
}
