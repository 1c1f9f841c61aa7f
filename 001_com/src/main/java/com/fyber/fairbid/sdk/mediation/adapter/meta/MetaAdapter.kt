/*
 * Connects the mediation layer to the Audience Network SDK. It decides whether the adapter may
 * run, reports its capabilities and metadata, creates and loads ads for each fetch, and supplies
 * bidder tokens for programmatic auctions. The mutable disabledReason field is the shared state:
 * onInit and setPersonalizedAdsConsent may set it to the privacy reason, the adapterDisabledReason
 * getter may set it to the not-integrated reason, and performNetworkFetch checks it before any
 * load. A fetch creates a future, wraps the SDK ad object in a cached-ad holder, and starts a load
 * whose listener receives that future. Interstitial and rewarded loads go through the UI executor,
 * while banner loads run on the calling thread.
 */
package com.fyber.fairbid.sdk.mediation.adapter.meta

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import androidx.annotation.Keep
import com.facebook.ads.AdSettings
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.BidderTokenProvider
import com.facebook.ads.CacheFlag
import com.facebook.ads.InterstitialAd
import com.facebook.ads.RewardedVideoAd
import com.fyber.fairbid.AdapterErrorCode
import com.fyber.fairbid.MetaBannerAdListener
import com.fyber.fairbid.MetaCachedBannerAd
import com.fyber.fairbid.MetaCachedInterstitialAd
import com.fyber.fairbid.MetaCachedInterstitialListener
import com.fyber.fairbid.MetaCachedRewardedVideoAd
import com.fyber.fairbid.MetaRewardedVideoListener
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.FairBidInternal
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

/**
 * Every constructor dependency is forwarded unchanged to NetworkAdapter, and the class keeps no
 * fields of its own from them.
 */
class MetaAdapter @Keep constructor(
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
    context, activityProvider, clockHelper, fetchResultFactory, adImageReporter, screenUtils, executorService, uiThreadExecutorService, locationProvider, genericUtils, deviceUtils, fairBidListenerHandler, placementsHandler, onScreenAdTracker, user, placementIdProvider
), ProgrammaticNetworkAdapter {

    override fun getIconResource(): Int = R.drawable.fb_ic_network_meta
    /**
     * Null means the adapter is usable. Every assignment in this class stores either a non-null
     * reason or the current value, so once a reason is set it is never cleared for the life of
     * this instance.
     */
    var disabledReason: AdapterDisabledReason? = null

    override fun onInit() {
        // Init passes only when the privacy handler reports consent as enabled. Otherwise the
        // privacy reason is stored before throwing, so a later performNetworkFetch returns a
        // privacy failure instead of loading.
        if (FairBidInternal.components.privacyHandler.value.consentEnabled) {
            return
        }
        disabledReason = AdapterDisabledReason.PRIVACY_REQUIREMENTS_CANNOT_BE_SATISFIED
        throw AdapterException(
            AdapterErrorCode.PRIVACY_REQUIREMENTS_CANNOT_BE_SATISFIED,
            "Meta Audience Network will not operate when the personalized ads consent is rejected."
        )
    }

    override fun onStart() {
        // Initializes the SDK with the stored context; no ad is created until performNetworkFetch.
        AudienceNetworkAds.initialize(context)
    }

    override fun isOnBoard(): Boolean {
        // The getter never returns null once a reason exists, so a privacy block recorded by
        // onInit or setPersonalizedAdsConsent also makes the adapter report itself as not on
        // board.
        disabledReason = getAdapterDisabledReason()
        return disabledReason == null
    }

    override fun getAdapterDisabledReason(): AdapterDisabledReason? {
            // The interstitial class is used as a probe for the SDK being on the class path. When
            // it is missing, the reason becomes SDK_NOT_INTEGRATED, overwriting any privacy
            // reason, and the error is logged again on every read.
            if (!Utils.classExists("com.facebook.ads.InterstitialAd")) {
                Logger.error(
                    "$canonicalName not 'on board': class com.facebook.ads.InterstitialAd not found in the class path. Make sure you've declared the meta dependency."
                )
                disabledReason = AdapterDisabledReason.SDK_NOT_INTEGRATED
            }
            return disabledReason
        }

    override val network: Network
        get() = Network.META

    override val marketingVersion: String
        get() = Utils.getValueWithoutInlining(
            "com.facebook.ads.BuildConfig",
            "VERSION_NAME",
            "0"
        )
    /**
     * No credentials are needed: availability is always true and the info list is always empty.
     */
    override val areCredentialsAvailable: Boolean
        get() = true

    override fun getCredentialsInfo(): List<String> = listOf()

    override fun getInstanceNameResource(): Int = R.string.fb_ts_network_instance_placement_id

    override val minimumSupportedVersion: String
        get() = "5.10.0"

    override val hasTestMode: Boolean
        get() = true

    override fun getTestModeInfo(): Pair<String?, Boolean> = if (isInitialized) {
            val preferences: SharedPreferences =
                context.getSharedPreferences("FBAdPrefs", Context.MODE_PRIVATE)
            val deviceIdHash: String? = preferences.getString("deviceIdHash", null)
            val testModeEnabled: Boolean = AdSettings.isTestMode(context)
            Pair(deviceIdHash, testModeEnabled)
        } else {
            Pair(null, false)
        }

    override fun setTestMode(enabled: Boolean) {
        // Enabling registers the same stored hash that testModeInfo reports as a test device.
        // Disabling clears every test device, not only that one.
        if (enabled) {
            val preferences: SharedPreferences =
                context.getSharedPreferences("FBAdPrefs", Context.MODE_PRIVATE)
            val deviceIdHash: String? = preferences.getString("deviceIdHash", null)
            AdSettings.addTestDevice(deviceIdHash)
        } else {
            AdSettings.clearTestDevices()
        }
    }

    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val future = SettableFuture.create<DisplayableFetchResult>()
        val adType = fetchOptions.adType

        // Checked first so that no SDK ad object is built while blocked. The future is already
        // completed when it is returned.
        if (disabledReason == AdapterDisabledReason.PRIVACY_REQUIREMENTS_CANNOT_BE_SATISFIED) {
            future.set(DisplayableFetchResult(FetchFailure.PRIVACY_NON_COMPLIANT))
            Logger.debug("MetaAdapter - Meta Audience Network will not operate when the personalized ads consent is rejected.")
            return future
        }

        // MREC always maps to the 250-high rectangle whatever the device. Otherwise a tablet gets
        // the 90-high banner and a phone gets the 50-high banner.
        fun getBannerAdSize(): AdSize {
            return if(fetchOptions.internalBannerOptions?.bannerSize == BannerSize.MREC) {
                AdSize.RECTANGLE_HEIGHT_250
            } else {
                if (fetchOptions.isTablet) AdSize.BANNER_HEIGHT_90 else AdSize.BANNER_HEIGHT_50
            }
        }

        // A null or empty instance id fails as a configuration error before the ad type is
        // examined.
        return if (TextUtils.isEmpty(fetchOptions.networkInstanceId)) {
            future.set(
                DisplayableFetchResult(
                    FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No placement found.")
                )
            )
            future
        } else {
            val instanceId = fetchOptions.networkInstanceId
            when (adType) {
                Constants.AdType.INTERSTITIAL -> {
                    val interstitialAd = InterstitialAd(context, instanceId)
                    val ad = MetaCachedInterstitialAd(interstitialAd)
                    // The future is returned before this runnable runs. It is handed to the
                    // interstitial listener, and nothing on this path sets it directly.
                    uiThreadExecutorService.submit(
                        Runnable {
                            loadInterstitial(fetchOptions, ad, future)
                        })
                }
                Constants.AdType.BANNER -> {
                    val bannerAd = AdView(
                        context,
                        instanceId,
                        getBannerAdSize()
                    )
                    val ad = MetaCachedBannerAd(bannerAd)

                    // Unlike the other types, the banner load runs on the calling thread. With a
                    // PMN ad its markup is attached as the bid; without one, a plain load is
                    // issued with only the listener.
                    fetchOptions.pmnAd?.let {
                        Logger.debug("MetaCachedBannerAd - loadPmn() called. PMN = $it")
                        ad.bannerAd.loadAd(
                            ad.bannerAd.buildLoadAdConfig()
                                .withBid(it.markup)
                                .withAdListener(MetaBannerAdListener(ad, future))
                                .build()
                        )
                    } ?: run {
                        Logger.debug("MetaCachedBannerAd - load() called")
                        ad.bannerAd.loadAd(
                            ad.bannerAd.buildLoadAdConfig()
                                .withAdListener(MetaBannerAdListener(ad, future)).build()
                        )
                    }
                }
                Constants.AdType.REWARDED -> {
                    val rewardedVideoAd = RewardedVideoAd(context, instanceId)
                    val ad = MetaCachedRewardedVideoAd(rewardedVideoAd)
                    uiThreadExecutorService.submit(
                        Runnable {
                            loadRewardedVideo(fetchOptions, ad, future)
                        })
                }
                else -> {
                    // An unsupported type completes the future at once with an UNKNOWN failure.
                    future.set(
                        DisplayableFetchResult(
                            FetchFailure(RequestFailure.UNKNOWN, "Unknown ad type - $adType")
                        )
                    )
                }
            }
            future
        }
    }

    override fun getPermissions(): List<String> = listOf(
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET
        )

    override fun getActivities(): List<String> = listOf(
            "com.facebook.ads.AudienceNetworkActivity"
        )
    /**
     * Read by isMRECSupported, which matches the MREC branch in getBannerAdSize.
     */
    private val mrecSupported = true
    override fun setGdprConsent(consent: Int) {
    }
    override fun getProgrammaticSessionInfo(
        network: NetworkModel,
        mediationRequest: MediationRequest
    ): ProgrammaticSessionInfo? {
        // Returning null here means no programmatic session is offered for this network model.
        val instanceId = network.instanceId
        if (TextUtils.isEmpty(instanceId)) {
            return null
        }
        // A bidder token is requested from the SDK for every call with a non-empty instance id.
        val bidderToken = BidderTokenProvider.getBidderToken(context)
        val networkName = network.name
        // The placement id is the text before the first underscore, and the underscore must not be
        // the first character. For example, "123_456_7" gives "123", while "abc" and "_abc" both
        // give "".
        val placementId: String = if (!TextUtils.isEmpty(instanceId) && instanceId.indexOf('_') > 0) {
            instanceId.split("_".toRegex()).toTypedArray()[0]
        } else {
            ""
        }
        return ProgrammaticSessionInfo(networkName, placementId, bidderToken)
    }

    override fun muteAdsOnStart(mute: Boolean) {
    }

    override val allAdTypeCapabilities: EnumSet<Constants.AdType>
        get() = EnumSet.of(
            Constants.AdType.INTERSTITIAL,
            Constants.AdType.BANNER,
            Constants.AdType.REWARDED
        )

    /**
     * Holds the same three types as allAdTypeCapabilities, so every supported type can also be
     * loaded from a programmatic bid.
     */
    override fun getAllProgrammaticAdTypeCapabilities(): EnumSet<Constants.AdType> = EnumSet.of(
            Constants.AdType.INTERSTITIAL,
            Constants.AdType.REWARDED,
            Constants.AdType.BANNER
        )
    override val isMRECSupported: Boolean
        get() = mrecSupported

    /**
     * Declaring true allows several PMN loads for one placement, which works because each fetch
     * creates its own SDK ad object.
     */
    override fun getSupportsMultiplePmnLoadsPerPlacement(): Boolean = true

    override fun cpraOptOut(optOut: Boolean) {
        // The base class handles the opt-out first, and then the SDK's data processing options are
        // set to match.
        super.cpraOptOut(optOut)
        Logger.debug("Meta - cpraOptOut: $optOut")
        if (optOut) {
            // Opting out passes the "LDU" option with both numeric arguments set to 0. Not opting
            // out passes an empty option list.
            AdSettings.setDataProcessingOptions(arrayOf("LDU"), 0, 0)
            Logger.debug("""AdSettings.setDataProcessingOptions(arrayOf("LDU"), 0, 0)""")
        } else if (!optOut) {
            AdSettings.setDataProcessingOptions(arrayOf())
            Logger.debug("""AdSettings.setDataProcessingOptions(arrayOf())""")
        }
    }

    override fun setPersonalizedAdsConsent(consent: Boolean) {
        // Refusal blocks all later fetches for this adapter instance. Granting consent leaves the
        // reason untouched, so an earlier refusal is not undone.
        if (!consent) {
            Logger.debug("MetaAdapter - setPersonalizedAdsConsent() called with `false` - the adapter will be disabled for the current session")
            disabledReason = AdapterDisabledReason.PRIVACY_REQUIREMENTS_CANNOT_BE_SATISFIED
        } else {
            Logger.debug("MetaAdapter - setPersonalizedAdsConsent() called with `true` - adapter state won't be affected")
        }
    }

    companion object {
        @JvmField
        var adapterCount = 0

        /**
         * performNetworkFetch reaches this through the UI executor. The PMN path adds
         * CacheFlag.ALL and the bid markup, while the plain path sets only the listener that
         * receives the future.
         */
        @JvmStatic
        fun loadInterstitial(
            fetchOptions: FetchOptions,
            ad: MetaCachedInterstitialAd,
            future: SettableFuture<DisplayableFetchResult>
        ) {
            fetchOptions.pmnAd?.let {
                Logger.debug("MetaCachedInterstitialAd - loadPmn() called. PMN = $it")
                ad.interstitialAd.loadAd(
                    ad.interstitialAd.buildLoadAdConfig()
                        .withCacheFlags(CacheFlag.ALL)
                        .withBid(it.markup)
                        .withAdListener(MetaCachedInterstitialListener(ad, future))
                        .build()
                )
            } ?: run {
                Logger.debug("MetaCachedInterstitialAd - load() called")
                ad.interstitialAd.loadAd(
                    ad.interstitialAd.buildLoadAdConfig()
                        .withAdListener(MetaCachedInterstitialListener(ad, future)).build()
                )
            }
        }

        /**
         * Also reached through the UI executor. The PMN path turns on fail-on-cache-failure and
         * attaches the bid markup, while the plain path sets only the listener that receives the
         * future.
         */
        @JvmStatic
        fun loadRewardedVideo(
            fetchOptions: FetchOptions,
            ad: MetaCachedRewardedVideoAd,
            future: SettableFuture<DisplayableFetchResult>
        ) {
            fetchOptions.pmnAd?.let {
                Logger.debug("MetaCachedRewardedVideoAd - loadPmn() called. PMN = $it")
                ad.rewardedVideoAd.loadAd(
                    ad.rewardedVideoAd.buildLoadAdConfig()
                        .withAdListener(MetaRewardedVideoListener(ad, future))
                        .withFailOnCacheFailureEnabled(true)
                        .withBid(it.markup)
                        .build()
                )
            } ?: run {
                Logger.debug("MetaCachedRewardedVideoAd - load() called")
                ad.rewardedVideoAd.loadAd(
                    ad.rewardedVideoAd.buildLoadAdConfig()
                        .withAdListener(MetaRewardedVideoListener(ad, future)).build()
                )
            }
        }
    }
}
