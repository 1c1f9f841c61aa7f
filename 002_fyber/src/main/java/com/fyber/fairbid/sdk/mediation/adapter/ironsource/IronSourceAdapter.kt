/*
 * Connects FairBid mediation to ironSource's demand-only SDK for interstitial, rewarded and banner
 * ads. onInit only checks that an app key is configured. onStart posts initializeSdk to the UI
 * executor, which sets logging, consent and COPPA metadata, initializes the SDK, creates and
 * registers the shared interstitial and rewarded listeners, hooks activity lifecycle events and
 * finally sets adapterStarted. performNetworkFetch depends on that start: interstitial and
 * rewarded fetches reuse those shared listeners and park their future in the listener's
 * pendingResults under the instance id, while banners get their own listener. Ready ads,
 * programmatic requests and a missing activity resolve the future at once.
 */
package com.fyber.fairbid.sdk.mediation.adapter.ironsource

import android.app.Activity
import android.content.Context

import androidx.annotation.Keep
import androidx.annotation.StringRes

import com.fyber.fairbid.AdDisplayFactory
import com.fyber.fairbid.ClassExistence
import com.fyber.fairbid.DebugTreeFormatter
import com.fyber.fairbid.IronSourceBannerListener
import com.fyber.fairbid.IronSourceCachedBannerAd
import com.fyber.fairbid.IronSourceCachedInterstitialAd
import com.fyber.fairbid.IronSourceCachedRewardedAd
import com.fyber.fairbid.IronSourceCachedRewardedListener
import com.fyber.fairbid.IronSourceInterstitialListener
import com.fyber.fairbid.StartFailureReason
import com.fyber.fairbid.TimedExecutionLogger
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor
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
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.FetchConstraintsWhileOnScreen
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout
import com.ironsource.mediationsdk.logger.IronSourceLoggerManager
import com.ironsource.mediationsdk.utils.IronSourceUtils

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
    user: IUser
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
    user
) {

    /**
     * The set that getAllAdTypeCapabilities returns. Any other ad type reaching
     * performNetworkFetch falls into its INTERNAL "Unsupported Creative Type" branch.
     */
    private val supportedAdTypes = EnumSet.of(
        Constants.AdType.INTERSTITIAL,
        Constants.AdType.REWARDED,
        Constants.AdType.BANNER
    )

    private val iconResource = R.drawable.fb_ic_network_ironsource
    /**
     * Both listeners are assigned only inside initializeSdk. Reading either one earlier makes
     * Kotlin throw UninitializedPropertyAccessException, so interstitial and rewarded fetches need
     * a finished start.
     */
    private lateinit var interstitialListener: IronSourceInterstitialListener
    private lateinit var rewardedListener: IronSourceCachedRewardedListener
    /**
     * getFetchConstraintsWhileShowing returns this ALL value while an ad is on screen.
     */
    private val fetchConstraintsWhileShowing =
        FetchConstraintsWhileOnScreen.ALL
    /**
     * This instance is registered with the activity provider once, at the end of initializeSdk,
     * and forwards resume and pause to ironSource.
     */
    private val lifecycleCallbacks = IronSourceLifecycleCallbacks()
    /**
     * isAdapterStartAsync returns true because onStart only queues the SDK init. Start completion
     * is signalled later by adapterStarted.set(true) in initializeSdk.
     */
    private val adapterStartAsync = true
    private val interceptor = IronSourceInterceptor

    /**
     * The adapter counts as present only when the ironSource SDK class can be found at runtime.
     */
    override fun isOnBoard(): Boolean {
        return ClassExistence.classExists(
            "com.ironsource.mediationsdk.IronSource",
            "classExists(\"com.ironsou\u2026mediationsdk.IronSource\")"
        )
    }

    override fun getNetwork() = Network.IRONSOURCE

    override fun getMarketingVersion(): String = IronSourceUtils.getSDKVersion()

    /**
     * Credentials count as available exactly when the "app_id" configuration value is not empty,
     * the same key that onInit and initializeSdk read.
     */
    override fun getAreCredentialsAvailable(): Boolean {
        return !isConfigEmpty("app_id")
    }

    /**
     * configuration is nullable, so with no configuration the text reads "App Key: null".
     */
    override fun getCredentialsInfo() = listOf("App Key: ${configuration?.getValue("app_id")}")

    override fun getIconResource() = iconResource

    @StringRes
    override fun getInstanceNameResource() = R.string.fb_ts_network_instance_instance_id

    override fun getMinimumSupportedVersion() = "7.2.1"

    override fun getAllAdTypeCapabilities(): EnumSet<Constants.AdType> {
        return supportedAdTypes
    }

    override fun muteAdsOnStart(muteAdsOnStart: Boolean) {
    }

    override fun getFetchConstraintsWhileShowing(): FetchConstraintsWhileOnScreen {
        return fetchConstraintsWhileShowing
    }

    /**
     * Validation only. A null or empty "app_id" fails the start with NOT_CONFIGURED, and the SDK
     * itself is not touched until onStart.
     */
    @Throws(AdapterException::class)
    override fun onInit() {
        val appKey = configuration?.getValue("app_id")
        if (appKey.isNullOrEmpty()) {
            throw AdapterException(
                StartFailureReason.NOT_CONFIGURED,
                "No App Key for Iron Source"
            )
        }
    }

    /**
     * Ref holders are shared with TimedExecutionLogger. The start time and thread are filled in
     * only when benchmarking is enabled, and measurement.run() is invoked inside initializeSdk
     * just before the SDK init call. Both branches post the init to the UI executor, so onStart
     * returns before the SDK is initialized.
     */
    override fun onStart() {
        val startTimeMillis = Ref.LongRef()
        val startThread = Ref.ObjectRef<Thread>()
        val endTimeMillis = Ref.LongRef()
        val endThread = Ref.ObjectRef<Thread>()
        val measurement = TimedExecutionLogger(
            endTimeMillis,
            endThread,
            "IronSourceAdapter - measuring time to call SDK init()…",
            startTimeMillis,
            startThread
        )
        if (DebugTreeFormatter.isBenchmarkEnabled()) {
            startTimeMillis.element = System.currentTimeMillis()
            startThread.element = Thread.currentThread()
            uiThreadExecutorService.execute { initializeSdk(this, measurement) }
        } else {
            // Call init on UI thread
            uiThreadExecutorService.execute { initializeSdk(this, measurement) }
        }
    }

    /**
     * Returns a future that is either completed here (failure, already-ready ad) or completed
     * later by an ironSource callback. Each call builds a fresh cached ad object for the requested
     * instance id.
     */
    override fun performNetworkFetch(options: FetchOptions): SettableFuture<DisplayableFetchResult> {

        val instanceId: String = options.networkInstanceId
        val future = SettableFuture.create<DisplayableFetchResult>()
        // An empty network instance id cannot address any ironSource instance, so it fails with
        // CONFIGURATION_ERROR before the ad type is looked at.
        if (!instanceId.isNotEmpty()) {
            future.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.CONFIGURATION_ERROR,
                        "No instance found."
                    )
                )
            )
        } else {
            when (options.adType) {
                Constants.AdType.INTERSTITIAL -> {
                    // The cached ad holds the adapter-wide interstitialListener, so this branch
                    // needs initializeSdk to have run.
                    val ironSourceCachedInterstitialAd =
                        IronSourceCachedInterstitialAd(
                            instanceId,
                            activityProvider,
                            interstitialListener,
                            AdDisplayFactory.createAdDisplay("newBuilder().build()")
                        )
                    val pmnNotNull = options.pmnAd
                    // A programmatic (pmn) request is never sent to ironSource for interstitials;
                    // it resolves as NO_FILL.
                    if (pmnNotNull != null) {
                        Logger.debug("IronSourceCachedInterstitialAd - loadPmn() called. PMN = $pmnNotNull")
                        future.set(
                            DisplayableFetchResult(
                                FetchFailure(
                                    RequestFailure.NO_FILL,
                                    "ironSource does not support programmatic interstitial ads yet."
                                )
                            )
                        )
                    } else {
                        Logger.debug("IronSourceCachedInterstitialAd - load() called")
                        // If ironSource already holds a loaded interstitial for this instance, the
                        // cached ad is returned without a new load.
                        if (IronSource.isISDemandOnlyInterstitialReady(ironSourceCachedInterstitialAd.instanceId)) {
                            future.set(
                                DisplayableFetchResult(
                                    ironSourceCachedInterstitialAd
                                )
                            )
                        } else {
                            val foregroundActivity: Activity? =
                                ironSourceCachedInterstitialAd.activityProvider.foregroundActivity
                            if (foregroundActivity != null) {
                                // The future and ad are stored under the instance id in the shared
                                // listener's pendingResults before the load starts. The listener
                                // completes the future when ironSource reports the load result.
                                ironSourceCachedInterstitialAd.interstitialListener.pendingResults.put(
                                    ironSourceCachedInterstitialAd.instanceId,
                                    future to ironSourceCachedInterstitialAd
                                )
                                // ironSource's load call takes an Activity, which is why a missing
                                // foreground activity ends the fetch.
                                IronSource.loadISDemandOnlyInterstitial(
                                    foregroundActivity,
                                    ironSourceCachedInterstitialAd.instanceId
                                )
                            } else {
                                // No foreground activity means no load is started and nothing is
                                // left in pendingResults.
                                future.set(
                                    DisplayableFetchResult(
                                        FetchFailure.noActivityFailure
                                    )
                                )
                            }
                        }
                    }
                }
                Constants.AdType.BANNER -> {
                    // Banners use neither shared listener; their result arrives through a listener
                    // created per banner.
                    val adRequest = AdDisplayFactory.createAdDisplay("newBuilder().build()")
                    val ironSourceCachedBannerAd =
                        IronSourceCachedBannerAd(
                            instanceId,
                            activityProvider,
                            screenUtils,
                            adRequest
                        )
                    val pmnNotNull = options.pmnAd
                    // Programmatic banner requests resolve as NO_FILL, the same as the other ad
                    // types.
                    if (pmnNotNull != null) {
                        Logger.debug("IronSourceCachedBannerAd - loadPmn() called. PMN = $pmnNotNull")
                        future.set(
                            DisplayableFetchResult(
                                FetchFailure(
                                    RequestFailure.NO_FILL,
                                    "ironSource does not support programmatic banner ads yet!"
                                )
                            )
                        )
                    } else {
                        Logger.debug("IronSourceCachedBannerAd - load() called")
                        val foregroundActivity: Activity? =
                            ironSourceCachedBannerAd.activityProvider.foregroundActivity
                        if (foregroundActivity != null) {
                            // IronSourceBannerListener receives the future directly, so banner
                            // results bypass pendingResults. It is attached to the banner layout
                            // before loading so that no callback is missed.
                            val lifecycleLevelListener =
                                IronSourceBannerListener(
                                    ironSourceCachedBannerAd,
                                    future
                                )
                            (ironSourceCachedBannerAd.banner.value as ISDemandOnlyBannerLayout?)!!
                                .setBannerDemandOnlyListener(lifecycleLevelListener)
                            IronSource.loadISDemandOnlyBanner(
                                foregroundActivity,
                                ironSourceCachedBannerAd.banner.value as ISDemandOnlyBannerLayout?,
                                ironSourceCachedBannerAd.instanceId
                            )
                        } else {
                            future.set(
                                DisplayableFetchResult(
                                    FetchFailure.noActivityFailure
                                )
                            )
                        }
                    }
                }
                Constants.AdType.REWARDED -> {
                    val ironSourceCachedRewardedAd =
                        IronSourceCachedRewardedAd(
                            instanceId,
                            activityProvider,
                            rewardedListener,
                            AdDisplayFactory.createAdDisplay("newBuilder().build()")
                        )
                    val pmnNotNull = options.pmnAd
                    if (pmnNotNull != null) {
                        Logger.debug("IronSourceCachedRewardedAd - loadPmn() called. PMN = $pmnNotNull")
                        future.set(
                            DisplayableFetchResult(
                                FetchFailure(
                                    RequestFailure.NO_FILL,
                                    "ironSource does not support programmatic rewarded ads yet."
                                )
                            )
                        )
                    } else {
                        Logger.debug("IronSourceCachedRewardedAd - load() called")
                        // A rewarded video already available for this instance is returned at
                        // once, mirroring the interstitial branch.
                        if (IronSource.isISDemandOnlyRewardedVideoAvailable(ironSourceCachedRewardedAd.instanceId)) {
                            future.set(DisplayableFetchResult(ironSourceCachedRewardedAd))
                        } else {
                            val foregroundActivity: Activity? =
                                ironSourceCachedRewardedAd.activityProvider.foregroundActivity
                            if (foregroundActivity != null) {
                                // The future is parked in the shared rewardedListener under the
                                // instance id, which completes it once ironSource reports the
                                // load.
                                ironSourceCachedRewardedAd.rewardedListener.pendingResults.put(
                                    ironSourceCachedRewardedAd.instanceId,
                                    future to ironSourceCachedRewardedAd
                                )
                                IronSource.loadISDemandOnlyRewardedVideo(
                                    foregroundActivity,
                                    ironSourceCachedRewardedAd.instanceId
                                )
                            } else {
                                // Without a foreground activity the rewarded load is skipped and
                                // the fetch fails immediately.
                                future.set(DisplayableFetchResult(FetchFailure.noActivityFailure))
                            }
                        }
                    }
                }
                else -> future.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.INTERNAL,
                            "Unsupported Creative Type"
                        )
                    )
                )
            }
        }
        // The returned future may still be pending; callers must wait for the listener to set it.
        return future
    }

    override fun isAdapterStartAsync(): Boolean {
        return adapterStartAsync
    }

    override fun getPermissions(): List<String> {
        return listOf("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE")
    }

    override fun getActivities(): List<String> {
        return listOf(
            "com.ironsource.sdk.controller.ControllerActivity",
            "com.ironsource.sdk.controller.InterstitialActivity",
            "com.ironsource.sdk.controller.OpenUrlActivity"
        )
    }

    /**
     * Only 0 (false) and 1 (true) reach ironSource. Any other value, such as -1, is logged but
     * leaves ironSource's consent setting unchanged.
     */
    override fun setGdprConsent(consent: Int) {
        Logger.debug(
            String.format(
                Locale.ENGLISH,
                "IronSource SDK v%s called with gdprConsent = %s",
                IronSourceUtils.getSDKVersion(),
                consent
            )
        )
        when (consent) {
            0 -> IronSource.setConsent(false)
            1 -> IronSource.setConsent(true)
        }
    }

    /**
     * The parent handles its own state first, then ironSource receives "do_not_sell" as the string
     * "true" or "false".
     */
    override fun cpraOptOut(cpraOptOut: Boolean) {
        super.cpraOptOut(cpraOptOut)
        IronSource.setMetaData("do_not_sell", cpraOptOut.toString())
    }

    override fun getInterceptor(): AbstractInterceptor {
        return interceptor
    }

    companion object {
        /**
         * Initializes the IronSource SDK for the adapter
         */
        private fun initializeSdk(adapter: IronSourceAdapter, measurement: TimedExecutionLogger) {
            // onInit has already rejected a null or empty key when it runs before start, so a
            // valid key is expected here.
            val appKey = adapter.configuration?.getValue("app_id")

            // ironSource's own logging is turned on only while the FairBid Logger is enabled.
            if (Logger.isEnabled()) {
                // Enable ironSource log
                com.ironsource.sdk.utils.Logger.enableLogging(1)
                IronSourceLoggerManager.getLogger().setLoggerDebugLevel(
                    IronSourceLoggerManager::class.java.simpleName,
                    0
                )
            }

            IronSource.setMediationType("FairBid SDK 3.54.0")

            // Either condition sets the flag. For example, a child user with the advertising id
            // enabled still gives true, and both metadata keys below receive that same value.
            val coppaFlag = adapter.isAdvertisingIdDisabled || adapter.user.isChild
            Logger.debug(
                "IronSourceAdapter - setting COPPA flag with the value of $coppaFlag"
            )

            IronSource.setMetaData("is_deviceid_optout", coppaFlag.toString())
            IronSource.setMetaData("is_child_directed", coppaFlag.toString())

            // Marks the measurement point just before the SDK init call, so a benchmark covers the
            // time up to this line.
            measurement.run()
            // A single init covers all three ad units this adapter lists in supportedAdTypes.
            IronSource.initISDemandOnly(
                adapter.context,
                appKey,
                IronSource.AD_UNIT.REWARDED_VIDEO,
                IronSource.AD_UNIT.INTERSTITIAL,
                IronSource.AD_UNIT.BANNER
            )

            // The listeners are created after init and registered globally with ironSource.
            // performNetworkFetch hands these same instances to every interstitial and rewarded
            // ad.
            adapter.interstitialListener = IronSourceInterstitialListener()
            adapter.rewardedListener = IronSourceCachedRewardedListener()
            IronSource.setISDemandOnlyInterstitialListener(adapter.interstitialListener)
            IronSource.setISDemandOnlyRewardedVideoListener(adapter.rewardedListener)

            // Sending an activity lifecycle event for initialization of the SDK
            val foregroundActivity = adapter.activityProvider.foregroundActivity
            // The activity that is already in the foreground gets an explicit onResume, because
            // the lifecycle listener registered next only reports later resume and pause events.
            if (foregroundActivity != null) {
                IronSource.onResume(foregroundActivity)
            }
            adapter.activityProvider.addLifecycleListener(adapter.lifecycleCallbacks)
            // Set last, so the adapter reports as started only after the listeners and lifecycle
            // hooks are in place.
            adapter.adapterStarted.set(true)
        }
    }
}
