/*
 * Connects the Google Mobile Ads SDK to the FairBid mediation layer as the GAM network adapter.
 * onInit merges configured test device ids into a shared list. onStart reads configuration on the
 * background executor, initializes MobileAds on the UI thread, and marks the adapter started from
 * its callback. Each fetch checks the ad unit, moves to the UI thread, and loads a new cached ad
 * wrapper with a request from buildAdRequest; load callbacks complete the returned future. Test
 * ids, their change flag, gdprConsent and the global MobileAds request configuration are shared
 * between test mode, consent handling and request building.
 */
package com.fyber.fairbid.sdk.mediation.adapter.gam

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.annotation.Keep
import androidx.annotation.StringRes
import com.fyber.fairbid.AdActivityHandler
import com.fyber.fairbid.AdapterDisabledReason
import com.fyber.fairbid.GAMCachedBannerAd
import com.fyber.fairbid.GAMCachedInterstitialAd
import com.fyber.fairbid.GAMCachedRewardedAd
import com.fyber.fairbid.GAMInterceptor
import com.fyber.fairbid.GAMInterstitialAdLoadCallback
import com.fyber.fairbid.GAMRewardedAdLoadCallback
import com.fyber.fairbid.GoogleAdsHelper
import com.fyber.fairbid.OsVersionRequirement
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.utils.DeviceUtils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import com.fyber.fairbid.user.UserInfo
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.rewarded.RewardedAd
import java.util.EnumSet
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Every constructor argument goes unchanged to NetworkAdapter. The static companion helpers read
 * these services back through the adapter instance (context, executors, activityProvider,
 * screenUtils).
 */
open class GAMAdapter @Keep constructor(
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
    onScreenAdTracker
) {
    /**
     * Kept as a field so request building and test mode can reach GoogleAdsHelper through the
     * adapter, for adaptive banner sizes and the device's test id.
     */
    private val bannerSizeHelper = GoogleAdsHelper

    /**
     * Holds the last value passed to setGdprConsent and stays -1 until that is called.
     * buildAdRequest reads it on every request, and only the value 0 changes the request.
     */
    private var gdprConsent: Int = -1

    class TestDeviceIds {
        companion object {
            /**
             * Splits a comma-separated list and appends each non-blank entry to the shared
             * testDeviceIds, raising the change flag so the next buildAdRequest pushes the list to
             * MobileAds. Entries are neither trimmed nor de-duplicated: "a,,a" adds "a" twice.
             * Null or all-blank input leaves both the list and the flag untouched.
             */
            @JvmStatic
            fun addTestDeviceIds(testDeviceIdsConfig: String?) {
                testDeviceIdsConfig
                    ?.split(",")
                    ?.filter { it.isNotBlank() }
                    ?.forEach {
                        testDeviceIds.add(it)
                        testDeviceIdsChanged.set(true)
                    }
            }
        }
    }

    /**
     * The adapter counts as on board when a Google Mobile Ads SDK class can be found by name on
     * the classpath.
     */
    override fun isOnBoard(): Boolean {
        return Utils.classExists("com.google.android.gms.ads.VersionInfo")
    }

    /**
     * The checks run in order, so a missing SDK is reported before an unmet OS level. Null means
     * the adapter may run.
     */
    override fun getAdapterDisabledReason(): AdapterDisabledReason? {
        return when {
            !Utils.classExists("com.google.android.gms.ads.AdActivity") -> AdapterDisabledReason.SDK_NOT_INTEGRATED
            !minimumOsCheck.isMet() -> AdapterDisabledReason.MINIMUM_OS_REQUIREMENTS_NOT_MET
            else -> null
        }
    }

    override val network get() = Network.GAM

    override val isMRECSupported get() = true

    override val marketingVersion get() = MobileAds.getVersion().toString()

    override val areCredentialsAvailable get() = true

    override fun getCredentialsInfo(): List<String> {
        // The app id comes from the manifest meta-data. A missing key and a failed package lookup
        // both give an empty id, so the returned list always has exactly one entry.
        val appId = try {
            context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData
                ?.getString("com.google.android.gms.ads.APPLICATION_ID") ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.error("MetaData key not found", e)
            ""
        }
        return listOf("App ID: $appId")
    }

    override fun getIconResource() = R.drawable.fb_ic_network_gam

    @StringRes
    override fun getInstanceNameResource(): Int {
        return R.string.fb_ts_network_instance_ad_unit_id
    }

    override val minimumSupportedVersion get() = "22.5.0"

    override val hasTestMode get() = true

    /**
     * Filled lazily, and only once the adapter is initialized. The lookup is repeated while the
     * value is still null or empty, so calls made before init see a null id.
     */
    private var cachedTestDeviceId: String? = null
    /**
     * Returns this device's test id and whether it is in the shared list. Before a successful
     * lookup the result is (null, false), because contains finds no null entry in the list.
     */
    override fun getTestModeInfo(): Pair<String?, Boolean> {
        if (isInitialized && cachedTestDeviceId.isNullOrEmpty()) {
            cachedTestDeviceId = bannerSizeHelper.getTestDeviceId(context)
        }

        val currentDeviceId = cachedTestDeviceId
        return Pair(currentDeviceId, testDeviceIds.contains(currentDeviceId))
    }

    /**
     * Adds or removes this device's id in the shared list that buildAdRequest sends to MobileAds.
     */
    override fun setTestMode(testModeEnabled: Boolean) {
        if (isInitialized && cachedTestDeviceId.isNullOrEmpty()) {
            cachedTestDeviceId = bannerSizeHelper.getTestDeviceId(context)
        }

        val currentDeviceId = cachedTestDeviceId

        // Adding needs a known id. Enabling test mode before the id is known falls through to the
        // removal branch, where indexOf finds nothing for a null or empty id.
        if (testModeEnabled && !currentDeviceId.isNullOrEmpty()) {
            if (!testDeviceIds.contains(currentDeviceId)) {
                testDeviceIds.add(currentDeviceId)
            }
        } else {
            // indexOf gives -1 when the id is absent, so disabling an id that was never added
            // changes nothing. Only the first occurrence is removed.
            testDeviceIds.indexOf(currentDeviceId).let {
                if (it > -1) {
                    testDeviceIds.removeAt(it)
                }
            }
        }

        // Raised on every call, even when the list did not change, so the next buildAdRequest
        // resends the whole list.
        testDeviceIdsChanged.set(true)
    }

    /**
     * Only merges configured test device ids. A missing key yields an empty string, which adds
     * nothing.
     */
    @Throws(AdapterException::class)
    override fun onInit() {
        configuration?.optValue("test_device_ids", "")
            ?.let { TestDeviceIds.addTestDeviceIds(it) }
    }

    /**
     * Moves start-up work off the caller's thread. Start completes later, when MobileAds reports
     * initialization, in line with isAdapterStartAsync returning true.
     */
    override fun onStart() {
        executorService.submit {
            initializeAdapter(this)
        }
    }

    /**
     * The returned future is completed either here, for a request that cannot proceed, or later by
     * a load callback after the work is posted to the UI thread executor.
     */
    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val adapterResponse = SettableFuture.create<DisplayableFetchResult>().apply {
            val adType = fetchOptions.adType
            val networkInstanceId = fetchOptions.networkInstanceId

            // An empty ad unit id fails the fetch at once, before any ad type is considered.
            if (networkInstanceId.isEmpty()) {
                set(DisplayableFetchResult(FetchFailure(RequestFailure.CONFIGURATION_ERROR, "Ad Unit not found.")))
                return@apply
            }

            when (adType) {
                // The companion helpers are static, so the adapter and the future are passed
                // explicitly; inside apply, this is the future.
                Constants.AdType.INTERSTITIAL -> uiThreadExecutorService.execute {
                    fetchCachedInterstitial(
                        networkInstanceId,
                        this@GAMAdapter,
                        adType,
                        fetchOptions,
                        this
                    )
                }

                Constants.AdType.BANNER -> {
                    // The foreground activity is captured now, on the calling thread. If there is
                    // none, the fetch fails immediately instead of being posted.
                    activityProvider.foregroundActivity?.let {
                        uiThreadExecutorService.execute {
                            fetchCachedBanner(networkInstanceId, it, fetchOptions, this@GAMAdapter, this)
                        }
                    } ?: set(DisplayableFetchResult(FetchFailure.noForegroundActivity))
                }

                Constants.AdType.REWARDED -> uiThreadExecutorService.execute {
                    fetchCachedRewarded(networkInstanceId, this@GAMAdapter, adType, fetchOptions, this)
                }

                else -> set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.UNKNOWN,
                            "Unknown ad type - $adType"
                        )
                    )
                )
            }
        }

        return adapterResponse
    }

    /**
     * Matches the branches of performNetworkFetch; any other type ends in its unknown-type
     * failure.
     */
    override val allAdTypeCapabilities: EnumSet<Constants.AdType> get() =
        EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.BANNER, Constants.AdType.REWARDED)

    /**
     * An ads-free purchase mutes the app and sets volume 0. Otherwise the app is unmuted at volume
     * 1.
     */
    override fun muteAdsOnStart(isUserPurchaseAdsFree: Boolean) {
        MobileAds.setAppMuted(isUserPurchaseAdsFree)
        MobileAds.setAppVolume(if (isUserPurchaseAdsFree) 0F else 1F)
    }

    override fun getPermissions(): List<String> {
        return listOf(
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.INTERNET"
        )
    }

    override fun getActivities(): List<String> {
        return listOf("com.google.android.gms.ads.AdActivity")
    }

    /**
     * Only logs and stores the value. It takes effect on the next buildAdRequest.
     */
    override fun setGdprConsent(consent: Int) {
        Logger.debug(
            String.format(
                Locale.ENGLISH,
                "GAM SDK v%s called with gdprConsent = %s",
                marketingVersion,
                consent
            )
        )

        gdprConsent = consent
    }

    /**
     * Tells the base class that start finishes later, through adapterStarted in
     * onMobileAdsInitialized.
     */
    override fun isAdapterStartAsync(): Boolean {
        return true
    }

    /**
     * Builds the handler that watches the SDK's ad activity. It binds a metadata callback and an
     * ad-type check to the given type, and is open so a subclass can supply its own handler.
     */
    open fun createAdActivityHandler(type: Constants.AdType): AdActivityHandler = AdActivityHandler(
        getActivities(),
        activityProvider,
        StoreMetadataCallback(type),
        ActivityVerifier(type)
    )

    override val interceptor: AbstractInterceptor get() = GAMInterceptor


    companion object {
        /**
         * Shared by every adapter instance in the process. addTestDeviceIds and setTestMode write
         * it, and buildAdRequest reads it.
         */
        private val testDeviceIds = ArrayList<String>()
        /**
         * Set whenever the list may have changed and consumed by buildAdRequest, so MobileAds
         * receives the list only after a change.
         */
        private val testDeviceIdsChanged = AtomicBoolean(false)
        /**
         * KitKat is the lowest OS level that getAdapterDisabledReason accepts.
         */
        private val minimumOsCheck = OsVersionRequirement(Build.VERSION_CODES.KITKAT)

        /**
         * Runs on the UI thread. Each fetch creates a new interstitial wrapper with an activity
         * handler for the interstitial type, then either ends a programmatic request or loads the
         * ad unit.
         */
        @JvmStatic
        private fun fetchCachedInterstitial(
            networkInstanceId: String,
            adapter: GAMAdapter,
            adType: Constants.AdType,
            fetchOptions: FetchOptions,
            future: SettableFuture<DisplayableFetchResult>
        ) {
            val cachedInterstitial = GAMCachedInterstitialAd(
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

            // When a programmatic ad is present, the request is still built so its global effects
            // (request configuration, the test-id flag) happen. The builder is then discarded and
            // the fetch ends as NO_FILL.
            fetchOptions.pmnAd?.let { pmnAd ->
                buildAdRequest(adapter, true, fetchOptions)
                Logger.debug("GAMCachedInterstitialAd - loadPmn() called. PMN = $pmnAd")
                future.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.NO_FILL,
                            "GAMCachedInterstitialAd - Google Ad Manager does not support programmatic interstitial."
                        )
                    )
                )
            } ?: run {
                // On the non-programmatic path the load callback receives both the wrapper and the
                // future and is responsible for completing the future.
                val adRequestBuilder = buildAdRequest(adapter, false, fetchOptions)
                Logger.debug("GAMCachedInterstitialAd - load() called")

                AdManagerInterstitialAd.load(
                    cachedInterstitial.context,
                    cachedInterstitial.adUnitId,
                    adRequestBuilder.build(),
                    GAMInterstitialAdLoadCallback(cachedInterstitial, future)
                )
            }
        }

        /**
         * Same flow as fetchCachedInterstitial, but loads a RewardedAd with a handler bound to the
         * rewarded type.
         */
        @JvmStatic
        private fun fetchCachedRewarded(
            networkInstanceId: String,
            adapter: GAMAdapter,
            adType: Constants.AdType,
            fetchOptions: FetchOptions,
            future: SettableFuture<DisplayableFetchResult>
        ) {
            val cachedRewarded = GAMCachedRewardedAd(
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

            fetchOptions.pmnAd?.let { pmnAd ->
                buildAdRequest(adapter, true, fetchOptions)
                Logger.debug("GAMCachedRewardedAd - loadPmn() called. PMN = $pmnAd")
                future.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.NO_FILL,
                            "GAMCachedRewardedAd - Google Ad Manager does not support programmatic rewarded ads."
                        )
                    )
                )
            } ?: run {
                val adRequestBuilder = buildAdRequest(adapter, false, fetchOptions)
                Logger.debug("GAMCachedRewardedAd - load() called")

                RewardedAd.load(
                    cachedRewarded.context,
                    cachedRewarded.adUnitId,
                    adRequestBuilder.build(),
                    GAMRewardedAdLoadCallback(
                        cachedRewarded,
                        future
                    )
                )
            }
        }

        /**
         * Uses the activity captured in performNetworkFetch. Unlike the full-screen paths, the
         * banner wrapper gets no activity handler and does its own loading.
         */
        @JvmStatic
        private fun fetchCachedBanner(
            networkInstanceId: String,
            activity: Activity,
            fetchOptions: FetchOptions,
            adapter: GAMAdapter,
            future: SettableFuture<DisplayableFetchResult>
        ) {
            val cachedBanner = GAMCachedBannerAd(
                networkInstanceId,
                activity,
                fetchOptions.internalBannerOptions,
                adapter.screenUtils,
                adapter.uiThreadExecutorService,
                AdDisplay.newBuilder()
                    .supportsBillableImpressionCallback(true)
                    .build()
            )

            // Programmatic banners end as NO_FILL after the request-building side effects, as in
            // the other fetch paths.
            fetchOptions.pmnAd?.let { pmnAd ->
                buildAdRequest(adapter, true, fetchOptions)
                Logger.debug("GAMCachedBannerAd - loadPmn() called. PMN = $pmnAd")
                future.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.NO_FILL,
                            "GAMCachedBannerAd - Google Ad Manager does not support programmatic banners."
                        )
                    )
                )
            } ?: run {
                // The wrapper receives the unbuilt builder together with the future it must
                // complete.
                val adManagerAdRequest = buildAdRequest(adapter, false, fetchOptions)
                cachedBanner.load(adManagerAdRequest, future)
            }
        }

        /**
         * Builds an AdManagerAdRequest.Builder, setting up all the extra parameters.
         *
         * @param isPMN Is this method called for loading a PMN?
         * @return An AdManagerAdRequest.Builder to build the request object from
         */
        @JvmStatic
        internal fun buildAdRequest(
            adapter: GAMAdapter,
            isPMN: Boolean = false,
            options: FetchOptions? = null,
            mediationRequest: MediationRequest? = null
        ): AdManagerAdRequest.Builder {
            // Starts from the SDK's current global configuration, so settings made elsewhere are
            // kept and only the fields set below are overwritten.
            val requestConfiguration = MobileAds.getRequestConfiguration().toBuilder()

            // Consumes the change flag atomically. When the flag was false, the test ids already
            // given to MobileAds stay in place.
            if (testDeviceIdsChanged.compareAndSet(true, false)) {
                testDeviceIdsChanged.set(false)
                requestConfiguration.setTestDeviceIds(testDeviceIds)
            }

            // Child-directed treatment is forced on when the advertising id is disabled or the
            // user is a child, and is otherwise left unspecified rather than set to false.
            val coppaValue =
                if (adapter.isAdvertisingIdDisabled || UserInfo.isChild()) {
                    RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
                } else RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED

            Logger.debug("GAM/AdMobAdapter - setting COPPA flag with the value of $coppaValue")
            requestConfiguration.setTagForChildDirectedTreatment(coppaValue)
            // Written back to the SDK's global state, not to this one request, before the request
            // builder is created.
            MobileAds.setRequestConfiguration(requestConfiguration.build())

            val adRequestBuilder = AdManagerAdRequest.Builder()
            adRequestBuilder.setRequestAgent("FyberFairBid_3.48.0")

            // The extras always carry the platform name. Hybrid setups also pass the placement
            // request id and a hybrid marker.
            val extras = Bundle().apply {
                putString("platform_name", "fyber")
                options?.let {
                    if (it.isHybridSetup) {
                        putString("placement_req_id", it.adRequestId)
                        putBoolean("is_hybrid_setup", true)
                    }
                }
            }

            // Programmatic requests get one extra query marker, although the PMN fetch paths then
            // discard the builder.
            if (isPMN) {
                extras.putString("query_info_type", "requester_type_2")
            }

            // Adaptive sizing needs a foreground activity. Without one, the size extras are left
            // out and the request goes ahead.
            val currentActivity = adapter.activityProvider.foregroundActivity
            // FetchOptions takes precedence; mediationRequest is read only when options is null.
            // Either way, adaptive size applies only to non-MREC banners that have banner options.
            options?.let {
                val internalBannerOptions = it.internalBannerOptions
                // MREC banners are requested without an adaptive size
                if (internalBannerOptions != null &&
                    it.adType == Constants.AdType.BANNER &&
                    internalBannerOptions.bannerSize != BannerSize.MREC &&
                    currentActivity != null
                ) {
                    // Example: a helper result of width 320 and height 50 puts
                    // adaptive_banner_w=320 and adaptive_banner_h=50 into the extras.
                    val adaptiveBannerSize = adapter.bannerSizeHelper.getAdaptiveBannerSize(
                        currentActivity,
                        adapter.screenUtils,
                        internalBannerOptions
                    )
                    Logger.debug("Requesting an ad with size: $adaptiveBannerSize")
                    extras.putInt("adaptive_banner_w", adaptiveBannerSize.width)
                    extras.putInt("adaptive_banner_h", adaptiveBannerSize.height)
                }
            } ?: run {
                val internalBannerOptions = mediationRequest?.internalBannerOptions
                if (mediationRequest != null &&
                    internalBannerOptions != null &&
                    mediationRequest.adType == Constants.AdType.BANNER &&
                    mediationRequest.internalBannerOptions?.bannerSize != BannerSize.MREC &&
                    currentActivity != null
                ) {
                    val adaptiveBannerSize = adapter.bannerSizeHelper.getAdaptiveBannerSize(
                        currentActivity,
                        adapter.screenUtils,
                        internalBannerOptions
                    )
                    Logger.debug("Requesting an ad with size: $adaptiveBannerSize")
                    extras.putInt("adaptive_banner_w", adaptiveBannerSize.width)
                    extras.putInt("adaptive_banner_h", adaptiveBannerSize.height)
                }
            }

            // Consent 0 adds "npa" with value "1". Consent 1, or the unset -1, adds nothing.
            if (adapter.gdprConsent == 0) {
                extras.putString("npa", "1")
            }
            if (extras.size() > 0) {
                adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            }

            Logger.debug("GAMAdapter - Google ads extras appended by: $extras")
            // Returned unbuilt so each caller decides when to call build().
            return adRequestBuilder
        }

        /**
         * Runs on the background executor. It applies the configuration switch first, then posts
         * SDK initialization to the UI thread.
         */
        @JvmStatic
        private fun initializeAdapter(adapter: GAMAdapter) {
            // The key defaults to "true", so mediation adapter initialization is disabled unless
            // configuration says otherwise. toBoolean treats anything but a case-insensitive
            // "true" as false, and a missing configuration disables nothing.
            adapter.configuration?.let { configuration ->
                val disAdapterInitialization = configuration
                    .optValue("disableMediationAdapterInitialization", "true")
                    .toBoolean()

                if (disAdapterInitialization) {
                    MobileAds.disableMediationAdapterInitialization(adapter.context)
                }
            }

            // Posting after the disable call keeps disableMediationAdapterInitialization ahead of
            // MobileAds.initialize.
            adapter.uiThreadExecutorService.submit {
                initializeMobileAds(adapter)
            }
        }

        @JvmStatic
        private fun initializeMobileAds(adapter: GAMAdapter) {
            MobileAds.initialize(adapter.context) { onMobileAdsInitialized(adapter, it) }
        }

        @JvmStatic
        private fun onMobileAdsInitialized(
            adapter: GAMAdapter,
            initialisationResponse: InitializationStatus
        ) {
            // The initialization status is not inspected; any completion marks the adapter as
            // started.
            adapter.adapterStarted.set(true)
        }
    }

}
