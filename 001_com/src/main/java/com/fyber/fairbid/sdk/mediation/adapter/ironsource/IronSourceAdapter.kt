/*
 * Connects the mediation framework to the ironSource demand-only SDK for interstitial, rewarded
 * and banner ads. onInit reads and checks the app key from the configuration, and onStart posts
 * initSdk to the UI thread executor. initSdk sets SDK metadata, starts the SDK, and then creates
 * and registers the shared interstitial and rewarded listeners. performNetworkFetch answers each
 * request with a SettableFuture that is completed at once for failures or ready ads, or parked in
 * a listener map until an SDK callback completes it. onInit must run before onStart, and initSdk
 * must have run before any interstitial or rewarded fetch, because both listener fields are
 * lateinit.
 */
package com.fyber.fairbid.sdk.mediation.adapter.ironsource

import android.content.Context
import androidx.annotation.Keep
import com.fyber.fairbid.AdapterErrorCode
import com.fyber.fairbid.BenchmarkLogger
import com.fyber.fairbid.IronSourceCachedBannerAd
import com.fyber.fairbid.IronSourceCachedBannerListener
import com.fyber.fairbid.IronSourceCachedInterstitialAd
import com.fyber.fairbid.IronSourceCachedInterstitialListener
import com.fyber.fairbid.IronSourceCachedRewardedAd
import com.fyber.fairbid.IronSourceCachedRewardedAdListener
import com.fyber.fairbid.IronSourceInitListener
import com.fyber.fairbid.IronSourceSdkInitializer
import com.fyber.fairbid.MethodTimingLogger
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor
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
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.internal.utils.DeviceUtils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.AdapterDisabledReason
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.FetchCacheKeyPlacementIdProvider
import com.fyber.fairbid.mediation.abstr.FetchConstraintsWhileOnScreen
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.ads.PMNAd
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout
import com.ironsource.mediationsdk.logger.IronSourceLoggerManager
import com.ironsource.mediationsdk.utils.IronSourceUtils
import com.unity3d.ironsourceads.InitRequest
import com.unity3d.ironsourceads.IronSourceAds
import java.util.EnumSet
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import kotlin.jvm.internal.Ref

class IronSourceAdapter @Keep constructor(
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
) {

    /**
     * One instance serves every rewarded fetch; it is assigned only in initSdk, and reading it
     * earlier throws UninitializedPropertyAccessException. Its pendingFetches map is keyed by
     * instance ID, so it holds one entry per instance at a time.
     */
    private lateinit var rewardedListener: IronSourceCachedRewardedAdListener
    /**
     * Shared by all interstitial fetches in the same way, through its pendingLoads map; it is also
     * assigned only in initSdk.
     */
    private lateinit var interstitialListener: IronSourceCachedInterstitialListener
    /**
     * Set only by onInit after the non-empty check, and read by initSdk to build the InitRequest.
     */
    private lateinit var appKey: String

    private val sdkInitializer = IronSourceSdkInitializer

    override val network: Network
        get() = Network.IRONSOURCE
    override fun getIconResource() = R.drawable.fb_ic_network_ironsource
    override fun getInstanceNameResource() = R.string.fb_ts_network_instance_instance_id
    /**
     * onStart only posts initSdk to the UI thread and returns. The SDK reports back through the
     * IronSourceInitListener built in initSdk.
     */
    override fun isAdapterStartAsync() = true
    override val minimumSupportedVersion = "9.1.0"
    override fun getFetchConstraintsWhileShowing() = FetchConstraintsWhileOnScreen.ALL
    override val interceptor: AbstractInterceptor = IronSourceInterceptor

    /**
     * Checks the same "app_id" key that onInit requires, so false here means onInit would throw.
     */
    override val areCredentialsAvailable: Boolean
        get() = !isConfigEmpty("app_id")

    override fun getAdapterDisabledReason(): AdapterDisabledReason? {
            // The class is looked up by name, so this check works even when the SDK is absent from
            // the class path. isOnBoard reads this getter, which repeats the lookup and the error
            // log on every access.
            if (!Utils.classExists("com.unity3d.ironsourceads.IronSourceAds")) {
                Logger.error("IronSourceAdapter - $canonicalName not 'on board': IronSource SDK not found in the class path.")
                return AdapterDisabledReason.SDK_NOT_INTEGRATED
            }
            return null
        }

    override val marketingVersion: String
        get() = IronSourceUtils.getSDKVersion()

    override fun onInit() {
        // The value is null when the configuration itself is null or has no "app_id". In both
        // cases, as with an empty string, the else branch throws.
        val appKey = configuration?.getValue("app_id")
        // On failure, AdapterException with NOT_CONFIGURED leaves appKey unset.
        this.appKey = if (!appKey.isNullOrEmpty()) appKey else throw AdapterException(
            AdapterErrorCode.NOT_CONFIGURED, "No App Key for Iron Source"
        )
    }

    override fun onStart() {
        // These mutable Ref holders are shared with MethodTimingLogger, so start values written
        // after it is built are still visible to it.
        val startTime = Ref.LongRef()
        val startThread = Ref.ObjectRef<Thread?>()
        val endTime = Ref.LongRef()
        val endThread = Ref.ObjectRef<Thread?>()
        val methodTimingLogger = MethodTimingLogger(
            endTime,
            endThread,
            "IronSourceAdapter - measuring time to call SDK init()…",
            startTime,
            startThread
        )
        // Records when and where the init call starts, only while benchmarking is enabled
        if (BenchmarkLogger.lazyBenchmark.value) {
            startTime.element = System.currentTimeMillis()
            startThread.element = Thread.currentThread()
        }
        // Initialization is queued rather than run here. The listener fields only exist once this
        // task has run on the UI thread.
        uiThreadExecutorService.execute {
            initSdk(this, methodTimingLogger)
        }
    }

    /**
     * Returns at once in every path. The future is either already set or set later by an SDK
     * callback through a listener.
     */
    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val instanceId = fetchOptions.networkInstanceId
        val futureResult: SettableFuture<DisplayableFetchResult> = SettableFuture.create()
        // An empty instance ID can never be loaded, so it fails with CONFIGURATION_ERROR before
        // any SDK call.
        if (instanceId.isEmpty()) {
            futureResult.set(DisplayableFetchResult(FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No instance found.")))
            return futureResult
        }
        val creativeType = fetchOptions.adType

        // Each branch handles only its own ad type. Any other type falls to the INTERNAL failure
        // at the end.
        when (creativeType) {
            AdType.INTERSTITIAL -> {
                val cachedInterstitial = IronSourceCachedInterstitialAd(
                    instanceId, activityProvider, interstitialListener
                )
                val pmnAd: PMNAd? = fetchOptions.pmnAd
                // A request carrying a PMN ad always ends as NO_FILL; the SDK is never asked to
                // load.
                if (pmnAd != null) {
                    Logger.debug(
                        "IronSourceCachedInterstitialAd - loadPmn() called. PMN = $pmnAd"
                    )
                    futureResult.set(
                        DisplayableFetchResult(
                            FetchFailure(
                                RequestFailure.NO_FILL,
                                "ironSource does not support programmatic interstitial ads yet."
                            )
                        )
                    )
                } else {
                    Logger.debug("IronSourceCachedInterstitialAd - load() called")

                    // If the SDK already holds a ready interstitial for this instance, the future
                    // is completed with it and no new load starts.
                    if (IronSource.isISDemandOnlyInterstitialReady(
                            cachedInterstitial.instance
                        )
                    ) {
                        futureResult.set(DisplayableFetchResult(cachedInterstitial))
                    } else {
                        // Loading needs a foreground activity. Without one, the fetch ends as
                        // SKIPPED_NO_ACTIVITY.
                        val activity = cachedInterstitial.activityProvider.getForegroundActivity()
                        if (activity != null) {
                            // The future is stored before the load call, so a callback fired
                            // during or right after loadISDemandOnlyInterstitial finds its entry.
                            interstitialListener.pendingLoads[cachedInterstitial.instance] =
                                futureResult to cachedInterstitial
                            IronSource.loadISDemandOnlyInterstitial(
                                activity, cachedInterstitial.instance
                            )
                        } else {
                            futureResult.set(DisplayableFetchResult(FetchFailure.SKIPPED_NO_ACTIVITY))
                        }
                    }
                }
            }
            AdType.REWARDED -> {
                val cachedRewarded = IronSourceCachedRewardedAd(
                    instanceId, activityProvider, rewardedListener
                )
                val pmnAd: PMNAd? = fetchOptions.pmnAd
                if (pmnAd != null) {
                    Logger.debug(
                        "IronSourceCachedRewardedAd - loadPmn() called. PMN = $pmnAd"
                    )
                    futureResult.set(
                        DisplayableFetchResult(
                            FetchFailure(
                                RequestFailure.NO_FILL,
                                "ironSource does not support programmatic rewarded ads yet."
                            )
                        )
                    )
                } else {
                    Logger.debug("IronSourceCachedRewardedAd - load() called")
                    // The rewarded path mirrors the interstitial one: an available video completes
                    // the future immediately.
                    if (IronSource.isISDemandOnlyRewardedVideoAvailable(cachedRewarded.instanceId)) {
                        futureResult.set(DisplayableFetchResult(cachedRewarded))
                    } else {
                        val activity = cachedRewarded.activityProvider.getForegroundActivity()
                        if (activity != null) {
                            // This is registered before loadISDemandOnlyRewardedVideo for the same
                            // reason as pendingLoads above.
                            rewardedListener.pendingFetches[cachedRewarded.instanceId] =
                                futureResult to cachedRewarded
                            IronSource.loadISDemandOnlyRewardedVideo(activity, cachedRewarded.instanceId)
                        } else {
                            futureResult.set(DisplayableFetchResult(FetchFailure.SKIPPED_NO_ACTIVITY))
                        }
                    }
                }
            }
            AdType.BANNER -> {
                // Unlike the other formats, a banner gets a fresh AdDisplay and its own listener
                // per fetch, and the SDK is not asked about readiness first.
                val cachedBanner = IronSourceCachedBannerAd(
                    instanceId, activityProvider, screenUtils, AdDisplay.newBuilder().build()
                )
                val pmnAd: PMNAd? = fetchOptions.pmnAd
                if (pmnAd != null) {
                    Logger.debug(
                        "IronSourceCachedBannerAd - loadPmn() called. PMN = $pmnAd"
                    )
                    futureResult.set(
                        DisplayableFetchResult(
                            FetchFailure(
                                RequestFailure.NO_FILL,
                                "ironSource does not support programmatic banner ads yet!"
                            )
                        )
                    )
                } else {
                    Logger.debug("IronSourceCachedBannerAd - load() called")
                    val activity = activityProvider.getForegroundActivity()
                    if (activity != null) {
                        // The listener is attached to this fetch's layout before the load, so
                        // banner callbacks complete this future and no shared map is needed.
                        IronSourceCachedBannerListener(cachedBanner, futureResult).let {
                            (cachedBanner.bannerLayout.value as ISDemandOnlyBannerLayout)
                                .setBannerDemandOnlyListener(it)
                            IronSource.loadISDemandOnlyBanner(
                                activity,
                                cachedBanner.bannerLayout.value as ISDemandOnlyBannerLayout,
                                instanceId
                            )
                        }
                    } else {
                        futureResult.set(DisplayableFetchResult(FetchFailure.SKIPPED_NO_ACTIVITY))
                    }
                }
            }
            else -> {
                // Catches every AdType outside the three listed in allAdTypeCapabilities.
                futureResult.set(DisplayableFetchResult(FetchFailure(RequestFailure.INTERNAL, "Unsupported Creative Type")))
            }
        }
        // For a started load, the future may still be pending here.
        return futureResult
    }

    override fun getPermissions(): List<String> = listOf(
        "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE"
    )

    /**
     * The value is logged first and then mapped: 0 withdraws consent, 1 grants it, and any other
     * value leaves the SDK's consent untouched.
     */
    override fun setGdprConsent(gdprConsent: Int) {
        Logger.debug(
            String.format(
                Locale.ENGLISH,
                "IronSource SDK v%s called with gdprConsent = %s",
                IronSourceUtils.getSDKVersion(),
                gdprConsent
            )
        )

        when (gdprConsent) {
            0 -> IronSourceAds.setConsent(false)
            1 -> IronSourceAds.setConsent(true)
        }
    }

    override fun getActivities() = listOf(
        "com.ironsource.sdk.controller.ControllerActivity",
        "com.ironsource.sdk.controller.InterstitialActivity",
        "com.ironsource.sdk.controller.OpenUrlActivity"
    )

    /**
     * These three types match the branches that performNetworkFetch handles.
     */
    override val allAdTypeCapabilities: EnumSet<AdType> = EnumSet.of(
        AdType.INTERSTITIAL, AdType.REWARDED, AdType.BANNER
    )

    override fun muteAdsOnStart(mute: Boolean) {
    }

    /**
     * True only when the SDK class is found, because getAdapterDisabledReason() returns null in that
     * case alone.
     */
    override fun isOnBoard(): Boolean = getAdapterDisabledReason() == null

    /**
     * The base handling runs first. The flag is then written as the string "true" or "false" under
     * "do_not_sell".
     */
    override fun cpraOptOut(optOut: Boolean) {
        super.cpraOptOut(optOut)
        IronSourceAds.setMetaData("do_not_sell", optOut.toString())
    }

    override fun getCredentialsInfo(): List<String> {
        // String interpolation prints "null" when the configuration or key is missing, so this
        // line never throws.
        return listOf("App Key: ${configuration?.getValue("app_id")}")
    }

	companion object {
        /**
         * This is a companion function that takes the adapter explicitly. It can still assign the
         * adapter's private lateinit fields.
         */
        private fun initSdk(adapter: IronSourceAdapter, methodTimingLogger: MethodTimingLogger) {
            // SDK logging is switched on only when the framework's own Logger is enabled.
            // Otherwise, the SDK's defaults are left alone.
            if (Logger.isEnabled()) {
                com.ironsource.sdk.utils.Logger.enableLogging(1)
                IronSourceLoggerManager.getLogger().setLoggerDebugLevel("IronSourceLoggerManager", 0)
            }

            IronSource.setMediationType("FairBid SDK 3.68.1")

            // Either condition is enough. For example, a child user with advertising ID enabled
            // still gives true.
            val coppaFlag = adapter.isAdvertisingIdDisabled || adapter.user.isChild

            Logger.debug("IronSourceAdapter - setting COPPA flag with the value of ${coppaFlag}")

            // The same flag goes to both keys as a string. It is written before init so the SDK
            // starts with these values.
            IronSourceAds.setMetaData("is_deviceid_optout", coppaFlag.toString())
            IronSourceAds.setMetaData("is_child_directed", coppaFlag.toString())

            // This runs before the init call, so the logged span covers the time from onStart
            // through the UI-thread queue delay and the metadata setup.
            methodTimingLogger.logDuration()

            // The app key set in onInit is required here. Only the three formats this adapter
            // fetches are declared.
            IronSourceAds.init(
                adapter.context,
                InitRequest.Builder(adapter.appKey)
                    .withLegacyAdFormats(
                        listOf(
                            IronSourceAds.AdFormat.BANNER,
                            IronSourceAds.AdFormat.INTERSTITIAL,
                            IronSourceAds.AdFormat.REWARDED
                        )
                    )
                    .build(),
                IronSourceInitListener(adapter)
            )

            // These are created only after init has been called. Any fetch for these formats
            // before this point would hit an unset lateinit field.
            adapter.interstitialListener = IronSourceCachedInterstitialListener()
            adapter.rewardedListener = IronSourceCachedRewardedAdListener()

            // One listener per format is registered with the SDK for all instances. Its pending
            // maps, filled by performNetworkFetch, connect callbacks to the right future.
            IronSource.setISDemandOnlyInterstitialListener(adapter.interstitialListener)
            IronSource.setISDemandOnlyRewardedVideoListener(adapter.rewardedListener)

        }
    }

}
