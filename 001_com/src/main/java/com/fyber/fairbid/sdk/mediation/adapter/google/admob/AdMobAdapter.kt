/*
 * Connects the mediation layer to the Google Mobile Ads SDK for AdMob. It maps each requested ad
 * type to a loader object and, for programmatic bidding, produces a session info by asking
 * QueryInfo for a signal. Both paths read shared state inherited from the Google base adapter,
 * such as context, screenUtils, gdprConsent and testDeviceHelper. createAdLoader is a factory
 * keyed only on ad type. getProgrammaticSessionInfo blocks its calling thread on a one-count
 * latch, which it hands to AdMobQueryInfoCallback together with the reference the result is read
 * from.
 */
package com.fyber.fairbid.sdk.mediation.adapter.google.admob

import android.content.Context
import android.os.Bundle

import androidx.annotation.Keep

import com.fyber.fairbid.AdMobInterceptor
import com.fyber.fairbid.AdMobFetchAdapter
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.GoogleBannerAdLoader
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.internal.utils.DeviceUtils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.AdMobNativeAdLoader
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.FetchCacheKeyPlacementIdProvider
import com.fyber.fairbid.mediation.abstr.protocol.TpnAdLoader
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.TpnRewardedAdLoader
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.mediation.adapter.google.GoogleBaseNetworkAdapter
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import com.fyber.fairbid.AdMobQueryInfoCallback
import com.fyber.fairbid.AdMobApiWrapper
import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.query.QueryInfo

import java.util.EnumSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

import kotlin.jvm.internal.Ref

/**
 * Binds the shared Google base adapter to AdMob's AdRequest and InterstitialAdLoadCallback types
 * and to the AdMob interceptor. It also implements ProgrammaticNetworkAdapter, so it takes part in
 * programmatic session-info collection as well as normal fetches.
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
    user: IUser,
    placementIdProvider: FetchCacheKeyPlacementIdProvider
) : GoogleBaseNetworkAdapter<AdRequest, InterstitialAdLoadCallback>(
    AdMobInterceptor.INSTANCE,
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

    override val network = Network.ADMOB
    override fun getIconResource() =
        R.drawable.fb_ic_network_admob
    override val googleSdk: AdMobApiWrapper = AdMobApiWrapper.instance
    override val logPrefix = "AdMob"

    override fun isBiddingRetrievalProcessAsync() = true
    override fun getSupportsMultiplePmnLoadsPerPlacement() = true

    /**
     * Returns a new loader for each call, chosen only by adType. Banner uses the passed-in
     * googleBaseNetworkAdapter, while native, rewarded and interstitial pass this adapter.
     * Rewarded and interstitial also get an activity handler built for that ad type.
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
            Constants.AdType.NATIVE -> {
                AdMobNativeAdLoader(
                    baseBundle,
                    context,
                    uiThreadExecutorService,
                    this
                )
            }
            // MREC has no loader in this adapter and is absent from allAdTypeCapabilities, so
            // reaching this branch throws IllegalStateException instead of returning a loader.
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
            Constants.AdType.INTERSTITIAL -> {
                AdMobFetchAdapter(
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

    /**
     * These are the types this adapter can load. NATIVE is included here but left out of the
     * programmatic set below, because it has no QueryInfo format.
     */
    override val allAdTypeCapabilities = EnumSet.of(
        Constants.AdType.INTERSTITIAL,
        Constants.AdType.BANNER,
        Constants.AdType.REWARDED,
        Constants.AdType.NATIVE,
    )

    /**
     * Runs synchronously on the caller's thread and returns whatever the callback stored in
     * sessionInfo, or null if nothing was stored. For example, a NATIVE network maps to a null
     * adFormat, so no query is made, the latch is released at once and the method returns null.
     */
    override fun getProgrammaticSessionInfo(
        network: NetworkModel,
        mediationRequest: MediationRequest
    ): ProgrammaticSessionInfo? {
        // filled in by the query info callback before the latch is released
        val sessionInfo = Ref.ObjectRef<ProgrammaticSessionInfo?>()
        val barrier = CountDownLatch(1)
        // Only banner, interstitial and rewarded have a matching AdFormat. This matches
        // getAllProgrammaticAdTypeCapabilities, so any other type skips the query entirely.
        val adFormat = when (network.adType) {
            Constants.AdType.BANNER -> AdFormat.BANNER

            Constants.AdType.INTERSTITIAL -> AdFormat.INTERSTITIAL

            Constants.AdType.REWARDED -> AdFormat.REWARDED

            Constants.AdType.NATIVE -> null

            Constants.AdType.MREC, Constants.AdType.UNKNOWN -> null
        }

        adFormat?.let {
            // The extras always carry platform_name. When gdprConsent equals exactly 0 they also
            // carry "npa" set to "1", the AdMob extra for non-personalized ads; any other consent
            // value leaves it out.
            val adRequestExtras = Bundle()
            adRequestExtras.putString("platform_name", "fyber")
            if (gdprConsent == 0) {
                adRequestExtras.putString("npa", "1")
            }

            // Test-device info is merged into the same extras before the request is built, so it
            // must stay ahead of buildRequest. Banner also passes the request's
            // internalBannerOptions, context and screenUtils, while NATIVE and MREC cannot reach
            // here because their adFormat is null.
            when(network.adType) {
                Constants.AdType.INTERSTITIAL,
                Constants.AdType.REWARDED -> testDeviceHelper.putRequestInfo(adRequestExtras, null, true)
                Constants.AdType.BANNER -> testDeviceHelper.putRequestInfo(
                    adRequestExtras,
                    mediationRequest.internalBannerOptions,
                    context,
                    screenUtils,
                    null,
                    true
                )
                Constants.AdType.NATIVE,
                Constants.AdType.MREC, Constants.AdType.UNKNOWN -> {}
            }

            val request = googleSdk.buildRequest(adRequestExtras, null)
            val callback = AdMobQueryInfoCallback(sessionInfo, this, barrier)
            // The latch goes to the callback along with sessionInfo, so the await below returns
            // only after the callback releases it.
            QueryInfo.generate(context, adFormat, request, callback)
        } ?: barrier.countDown() // ad type without programmatic support
        // The wait has no timeout, so the calling thread stays blocked until the latch reaches
        // zero, either through the callback or through the countDown on the null-format path.
        barrier.await()
        return sessionInfo.element
    }

    /**
     * This is the subset that getProgrammaticSessionInfo maps to an AdFormat; NATIVE and MREC are
     * excluded.
     */
    override fun getAllProgrammaticAdTypeCapabilities() = EnumSet.of(
        Constants.AdType.BANNER,
        Constants.AdType.REWARDED,
        Constants.AdType.INTERSTITIAL
    )

    companion object {
        @JvmField
        var instanceCount = 0
    }

}
