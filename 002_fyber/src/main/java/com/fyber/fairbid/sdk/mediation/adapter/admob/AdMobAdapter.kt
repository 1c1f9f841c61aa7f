/*
 * Loads AdMob banner, interstitial and rewarded ads for mediation, and produces the query signal
 * used for programmatic bidding, reusing the request building and shared services of GAMAdapter. A
 * fetch enters through performNetworkFetch, which checks the ad unit id, picks a loader by ad type
 * and posts it to the UI-thread executor. The companion loaders build the matching ad object and
 * send either a plain request or one carrying pmnAd markup. Every path completes the same
 * SettableFuture: failures complete it directly, and loads complete it through their callbacks.
 * getProgrammaticSessionInfo blocks its caller on a latch until query generation reports back.
 */
package com.fyber.fairbid.sdk.mediation.adapter.admob

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import com.fyber.fairbid.AdActivityHandler
import com.fyber.fairbid.AdMobBannerAd
import com.fyber.fairbid.AdMobCachedInterstitialAd
import com.fyber.fairbid.AdMobCachedRewardedAd
import com.fyber.fairbid.InterstitialLoadCallback
import com.fyber.fairbid.RewardedLoadCallback
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.admob.AdMobInterceptor
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.utils.DeviceUtils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.FetchConstraintsWhileOnScreen
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.mediation.adapter.gam.GAMAdapter
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.query.QueryInfo
import com.google.android.gms.ads.query.QueryInfoGenerationCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import java.util.EnumSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

/**
 * AdMob adapter that adds the ProgrammaticNetworkAdapter contract to GAMAdapter and passes every
 * injected service straight to the superclass.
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
    onScreenAdTracker: OnScreenAdTracker
) : GAMAdapter(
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
    onScreenAdTracker
),
    ProgrammaticNetworkAdapter {

    override val network: Network
        get() = Network.ADMOB

    override val isMRECSupported: Boolean = true

    @DrawableRes
    override fun getIconResource(): Int = R.drawable.fb_ic_network_admob

    /**
     * The same AdMobInterceptor object that createAdActivityHandler calls into for ad activities.
     */
    override val interceptor: AbstractInterceptor = AdMobInterceptor

    /**
     * Returns the future at once. Setup failures complete it before it is returned, and successful
     * dispatches leave it for the loader or its callbacks to complete later on the UI thread.
     */
    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val fetchResult = SettableFuture.create<DisplayableFetchResult>()

        val adType = fetchOptions.adType
        val networkInstanceId = fetchOptions.networkInstanceId

        // An empty ad unit id fails with CONFIGURATION_ERROR, and no load is posted.
        if (networkInstanceId.isEmpty()) {
            fetchResult.set(
                DisplayableFetchResult(
                    FetchFailure(RequestFailure.CONFIGURATION_ERROR, "Ad Unit not found.")
                )
            )
            return fetchResult
        }

        when (adType) {
            // The foreground activity is read on the calling thread before posting. If there is
            // none, the banner fails with noForegroundActivity and nothing runs on the UI thread.
            AdType.BANNER -> activityProvider.foregroundActivity?.let {
                uiThreadExecutorService.execute {
                    loadBanner(networkInstanceId, it, fetchOptions, this, fetchResult)
                }
            } ?: fetchResult.set(DisplayableFetchResult(FetchFailure.noForegroundActivity))

            // Interstitial and rewarded loads need no activity here; the ad objects get the
            // activity provider instead.
            AdType.INTERSTITIAL -> uiThreadExecutorService.execute {
                loadInterstitial(networkInstanceId, this, adType, fetchOptions, fetchResult)
            }

            AdType.REWARDED -> uiThreadExecutorService.execute {
                loadRewarded(networkInstanceId, this, adType, fetchOptions, fetchResult)
            }

            else ->
                fetchResult.set(
                    DisplayableFetchResult(
                        FetchFailure(RequestFailure.UNKNOWN, "Unknown ad type - $adType")
                    )
                )
        }

        return fetchResult
    }

    /**
     * Returns null when the ad type has no AdFormat or when query generation fails; otherwise
     * returns session info built from the app id and the generated query string.
     */
    override fun getProgrammaticSessionInfo(
        network: NetworkModel,
        mediationRequest: MediationRequest
    ): ProgrammaticSessionInfo? {
        // Count of one: exactly one countDown runs on each path, whether success, failure or a
        // null format (the elvis after the let).
        val latch = CountDownLatch(1)
        // Written inside the callback and read only after await; the latch orders the write before
        // the read.
        var sessionInfo: ProgrammaticSessionInfo? = null

        // Query format the AdMob SDK expects for this ad type
        val format = when (network.adType) {
            AdType.INTERSTITIAL -> AdFormat.INTERSTITIAL
            AdType.REWARDED -> AdFormat.REWARDED
            AdType.BANNER -> AdFormat.BANNER
            else -> null
        }

        // If format is null, no request is built and the latch is released at once, so the method
        // returns null without waiting.
        format?.let {
            // Uses the same true first argument that the pmnAd load paths pass to buildAdRequest.
            val request = buildAdRequest<AdRequest.Builder>(true, mediationRequest = mediationRequest).build()
            QueryInfo.generate(context, it, request, object : QueryInfoGenerationCallback() {
                override fun onSuccess(queryInfo: QueryInfo) {
                    // AdMob app id declared in the manifest meta-data
                    val appId = try {
                        context.packageManager
                            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
                            ?.getString("com.google.android.gms.ads.APPLICATION_ID") ?: ""
                    } catch (e: PackageManager.NameNotFoundException) {
                        Logger.error("MetaData key not found", e)
                        ""
                    }
                    // canonicalName comes from the superclass and identifies this adapter in the
                    // session info.
                    sessionInfo = ProgrammaticSessionInfo(canonicalName, appId, queryInfo.query)
                    latch.countDown()
                }

                // The error message is dropped and sessionInfo stays null.
                override fun onFailure(errorMessage: String) {
                    latch.countDown()
                }
            })
        } ?: latch.countDown()

        // Blocks the calling thread with no timeout until one of the three countDown paths runs.
        latch.await()
        return sessionInfo
    }

    /**
     * Programmatic capabilities are exactly the adapter's supportedAdTypes.
     */
    override fun getAllProgrammaticAdTypeCapabilities(): EnumSet<AdType> = supportedAdTypes

    /**
     * Watches activities with AdMob's AdActivity class name. The first lambda hands each one to
     * the interceptor, and the second returns true only when the interceptor reads the same ad
     * type as this handler was built for, so an interstitial handler rejects a rewarded activity.
     */
    override fun createAdActivityHandler(adType: AdType): AdActivityHandler =
        AdActivityHandler(
            listOf("com.google.android.gms.ads.AdActivity"),
            activityProvider,
            {
                AdMobInterceptor.processAdActivity(it, adType)
            },
            {
                AdMobInterceptor.getAdTypeFromActivity(it) == adType
            }
        )

    override fun programmaticFetchConstraintsWhileShowing(): FetchConstraintsWhileOnScreen =
        super.programmaticFetchConstraintsWhileShowing()

    override fun supportsProgrammatic(
        networkInstanceId: String,
        request: MediationRequest
    ): Boolean = super.supportsProgrammatic(networkInstanceId, request)

    companion object {

        @JvmField
        var sessionCount = 0

        // Runs on the UI thread and uses the foreground activity captured in performNetworkFetch.
        // The banner ad object receives fetchResult and completes it.
        @JvmStatic
        fun loadBanner(
            networkInstanceId: String,
            activity: Activity,
            fetchOptions: FetchOptions,
            adapter: AdMobAdapter,
            fetchResult: SettableFuture<DisplayableFetchResult>
        ) {
            val ad = AdMobBannerAd(
                networkInstanceId,
                activity,
                fetchOptions.internalBannerOptions,
                adapter.screenUtils,
                adapter.uiThreadExecutorService,
                AdDisplay.newBuilder()
                    .supportsBillableImpressionCallback(true)
                    .build()
            )

            // PMN stuff
            fetchOptions.pmnAd?.let {
                // With pmnAd set, the request is built with true and the markup is handed to
                // loadPmn. Without it, the default request goes through load.
                val builder = adapter.buildAdRequest<AdManagerAdRequest.Builder>(true, fetchOptions)
                ad.loadPmn(builder, it, fetchResult)
            } ?: adapter.buildAdRequest<AdManagerAdRequest.Builder>(fetchOptions = fetchOptions)
                .let { ad.load(it, fetchResult) }
        }

        @JvmStatic
        fun loadInterstitial(
            networkInstanceId: String,
            adapter: AdMobAdapter,
            adType: AdType,
            fetchOptions: FetchOptions,
            fetchResult: SettableFuture<DisplayableFetchResult>
        ) {
            // The ad carries an activity handler for its own adType, plus the adapter and both
            // executors it needs after loading.
            val ad = AdMobCachedInterstitialAd(
                networkInstanceId,
                adapter.context,
                adapter.activityProvider,
                adapter.uiThreadExecutorService,
                adapter.createAdActivityHandler(adType),
                adapter,
                adapter.executorService,
                AdDisplay.newBuilder()
                    .supportsBillableImpressionCallback(true)
                    .build()
            )

            // PMN stuff
            fetchOptions.pmnAd?.let { pmnAd ->
                val builder = adapter.buildAdRequest<AdRequest.Builder>(true, fetchOptions)
                Logger.debug("AdMobCachedInterstitialAd - loadPmn() called. PMN = $pmnAd")
                // Empty markup, for example a length of 0, fails with INTERNAL and makes no SDK
                // call.
                if (pmnAd.markup.length > 0) {
                    val loadCallback = InterstitialLoadCallback(ad, fetchResult)
                    // Attaches the markup as the ad string, so the SDK loads that ad response for
                    // the given ad unit.
                    builder.setAdString(pmnAd.markup)
                    InterstitialAd.load(ad.context, ad.adUnitId, builder.build(), loadCallback)
                } else {
                    Logger.debug("AdMobCachedInterstitialAd - markup is null.")
                    fetchResult.set(
                        DisplayableFetchResult(FetchFailure(RequestFailure.INTERNAL, "PMN markup is null"))
                    )
                }
            } ?: run {
                // Without pmnAd, the request is built without the true flag, as in the banner
                // path.
                val builder = adapter.buildAdRequest<AdRequest.Builder>(fetchOptions = fetchOptions)
                Logger.debug("AdMobCachedInterstitialAd - load() called")
                // The callback receives both the ad and fetchResult, so load success or failure
                // completes the future.
                val loadCallback = InterstitialLoadCallback(ad, fetchResult)
                InterstitialAd.load(ad.context, ad.adUnitId, builder.build(), loadCallback)
            }
        }

        @JvmStatic
        fun loadRewarded(
            networkInstanceId: String,
            adapter: AdMobAdapter,
            adType: AdType,
            fetchOptions: FetchOptions,
            fetchResult: SettableFuture<DisplayableFetchResult>
        ) {
            // Mirrors loadInterstitial step for step, using the rewarded ad class,
            // RewardedLoadCallback and RewardedAd.load.
            val ad = AdMobCachedRewardedAd(
                networkInstanceId,
                adapter.context,
                adapter.activityProvider,
                adapter.uiThreadExecutorService,
                adapter.createAdActivityHandler(adType),
                adapter,
                adapter.executorService,
                AdDisplay.newBuilder()
                    .supportsBillableImpressionCallback(true)
                    .build()
            )

            // PMN stuff
            fetchOptions.pmnAd?.let { pmnAd ->
                val builder = adapter.buildAdRequest<AdRequest.Builder>(true, fetchOptions)
                Logger.debug("AdMobCachedRewardedAd - loadPmn() called. PMN = $pmnAd")
                // An empty markup string fails the future with INTERNAL before any request is
                // sent.
                if (pmnAd.markup.length > 0) {
                    val loadCallback = RewardedLoadCallback(ad, fetchResult)
                    builder.setAdString(pmnAd.markup)
                    RewardedAd.load(ad.context, ad.adUnitId, builder.build(), loadCallback)
                } else {
                    Logger.debug("AdMobCachedRewardedAd - markup is null.")
                    fetchResult.set(
                        DisplayableFetchResult(FetchFailure(RequestFailure.INTERNAL, "PMN markup is null"))
                    )
                }
            } ?: run {
                val builder = adapter.buildAdRequest<AdRequest.Builder>(fetchOptions = fetchOptions)
                Logger.debug("AdMobCachedRewardedAd - load() called")
                // RewardedLoadCallback completes fetchResult once the SDK reports the load
                // outcome.
                val loadCallback = RewardedLoadCallback(ad, fetchResult)
                RewardedAd.load(ad.context, ad.adUnitId, builder.build(), loadCallback)
            }
        }
    }
}
