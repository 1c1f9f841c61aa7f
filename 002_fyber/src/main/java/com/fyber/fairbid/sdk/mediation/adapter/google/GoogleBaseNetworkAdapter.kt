/*
 * Adapts the Google Mobile Ads SDK to the mediation layer's NetworkAdapter contract, leaving the
 * per-format fetcher and the SDK wrapper to subclasses. The flow is onInit, which reads test
 * device IDs from configuration, then onStart, which posts SDK initialization to the UI executor
 * and marks the adapter started through AdapterStartedCallback. Then each performNetworkFetch
 * pushes test-device and COPPA settings into the global MobileAds request configuration, builds
 * request extras and hands them to the fetcher from createNetworkFetcher. Test device IDs and
 * their changed flag live in the companion, so every adapter instance shares them. Resumed ad
 * activities are matched to an ad type, and their metadata is recorded through the interceptor.
 */
package com.fyber.fairbid.sdk.mediation.adapter.google

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.annotation.Keep
import androidx.annotation.StringRes
import com.fyber.fairbid.ActivityResumeHandler
import com.fyber.fairbid.AdActivityMetadataInterceptor
import com.fyber.fairbid.AdFetcher
import com.fyber.fairbid.AdUtils
import com.fyber.fairbid.AdapterDisabledReason
import com.fyber.fairbid.BaseAdLoader
import com.fyber.fairbid.Benchmark
import com.fyber.fairbid.ClassExistence
import com.fyber.fairbid.SdkLifecycleController
import com.fyber.fairbid.TimedExecutionLogger
import com.fyber.fairbid.TriState
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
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
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import kotlin.jvm.internal.Ref
import java.util.ArrayList
import java.util.EnumSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean

abstract class GoogleBaseNetworkAdapter<Request : AdRequest, LoadCallback> @Keep constructor(
    googleInterceptor: AdActivityMetadataInterceptor,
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
     * Feeds comma-separated IDs into the shared companion list. Example: "A, ,B" splits into "A",
     * " ", "B"; the blank " " is dropped and "A" and "B" are appended. Entries are not trimmed or
     * de-duplicated, so repeated calls can add the same ID twice. A null or empty string adds
     * nothing and leaves the changed flag untouched.
     */
    object TestDeviceIdsParser {
        /**
         * Parse and add the test device IDs to the stored list of test device IDs.<p>
         *
         * String expected to be a list of test device IDs separated by commas
         * i.e. "AAAAAAAABBBBBBBBCCCCCCCCRRRRRRRR,FFFFFFFFGGGGGGGGHHHHHHHHIIIIIIII"
         *
         * @param testDeviceIdsString List of test device IDs
         */
        @JvmStatic
        fun addTestDeviceIds(testDeviceIdsString: String?) {
            testDeviceIdsString?.split(",")
                ?.filter {
                    it.isNotBlank()
                }?.forEach { testDeviceId ->
                    testDeviceIds.add(testDeviceId)
                    testDeviceIdsChanged.set(true)
                }
        }
    }

    /**
     * Used both for ad-activity metadata extraction and as the value returned by getInterceptor.
     */
    private val interceptor = googleInterceptor

    /**
     * Creates the fetcher that loads the ad.
     * @param scope ad type of the fetcher, to know what flow to init the fetcher
     * @return AdFetcher
     */
    abstract fun createNetworkFetcher(
        scope: Constants.AdType,
        extras: Bundle,
        context: Context,
        activityProvider: ActivityProvider,
        uiThreadExecutorService: ExecutorService,
        async: ScheduledExecutorService,
        adapter: GoogleBaseNetworkAdapter<Request, LoadCallback>
    ): AdFetcher

    /**
     * Provides the internal SDK Wrapper used by the Network Adapter.
     * @return the internal SDK Wrapper.
     */
    abstract val sdkWrapper: BaseAdLoader<Request, LoadCallback>
    /**
     * Used as the prefix of this adapter's log and benchmark messages.
     */
    abstract val networkTag: String

    val googleHelper: AdUtils = AdUtils

    private var gdprConsent = -1 // by default, the value is unknown
    private var testDeviceId: String? = null
    /**
     * Reads the app ID from the manifest meta-data of this app's own package. Returns "" both when
     * the package lookup throws and when the meta-data bundle or key is absent, so callers only
     * have to check for emptiness.
     */
    fun getAppId(): String {
        return try {
            context.packageManager
                .getApplicationInfo(
                    context.packageName, PackageManager.GET_META_DATA
                ).metaData?.getString("com.google.android.gms.ads.APPLICATION_ID")
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.error("MetaData key not found", e)
            ""
        } ?: ""
    }

    /*
     * NetworkAdapter
     */
    override val isOnBoard: Boolean
        get() = ClassExistence.classExists(
            "com.google.android.gms.ads.VersionInfo",
            "classExists(\"com.google.\u2026oid.gms.ads.VersionInfo\")"
        )
    /**
     * Null means the adapter may run. SDK_NOT_INTEGRATED wins when AdActivity is missing.
     * Otherwise the SDK version picks the API level to check: "23.1.0" gives 21 and "22.6.0" gives
     * 19. Anything below 22.5.0, or any comparison that does not return TriState.TRUE, gives null,
     * which forces MINIMUM_OS_REQUIREMENTS_NOT_MET without any device check.
     */
    override val adapterDisabledReason: AdapterDisabledReason?
        get() {
            var disabledReason: AdapterDisabledReason? = null
            if (!Utils.classExists("com.google.android.gms.ads.AdActivity")) {
                disabledReason = AdapterDisabledReason.SDK_NOT_INTEGRATED
            } else {
                val adapterVersion = marketingVersion
                val apiLevelWarning = when {
                    Utils.isSemVersionEqualOrGreaterThan(adapterVersion, "23.0.0") == TriState.TRUE -> 21
                    Utils.isSemVersionEqualOrGreaterThan(adapterVersion, "22.5.0") == TriState.TRUE -> 19
                    else -> null
                }

                val minimumSuppliedOS = if (apiLevelWarning != null) {
                    Logger.info(
                        "$networkTag - " +
                                "Running $marketingName SDK v. $adapterVersion, " +
                                "it requires API level of $apiLevelWarning"
                    )
                    SdkLifecycleController(apiLevelWarning).isVersionSupported
                } else {
                    Logger.info(
                        "$networkTag - " +
                                "Using unsupported version $adapterVersion of $marketingName SDK, " +
                                "the adapter won't start"
                    )
                    false
                }
                if (!minimumSuppliedOS) {
                    disabledReason = AdapterDisabledReason.MINIMUM_OS_REQUIREMENTS_NOT_MET
                }
            }
            return disabledReason
        }

    override val isMRECSupported: Boolean = true

    /**
     * Reported straight from the integrated SDK, so the version checks in adapterDisabledReason
     * compare against the SDK actually on the classpath.
     */
    override fun getMarketingVersion(): String {
        return MobileAds.getVersion().toString()
    }

    /**
     * True only when getAppId finds a non-empty manifest value.
     */
    override val areCredentialsAvailable: Boolean
        get() = getAppId().isNotEmpty()

    override fun getCredentialsInfo(): List<String> {
        return listOf("App ID: ${getAppId()}")
    }

    @get:StringRes
    override val instanceNameResource: Int
        get() = R.string.fb_ts_network_instance_ad_unit_id

    /**
     * Matches the lowest version that adapterDisabledReason accepts.
     */
    override fun getMinimumSupportedVersion(): String {
        return "22.5.0"
    }

    override val hasTestMode: Boolean
        get() = true

    /**
     * The hashed device ID is resolved lazily and only once the adapter is initialized. Before
     * that the pair holds whatever testDeviceId already is, possibly null. The Boolean reports
     * whether that ID is currently in the shared list.
     */
    override fun getTestModeInfo(): Pair<String?, Boolean> {
        if (isInitialized && testDeviceId.isNullOrEmpty()) {
            testDeviceId = googleHelper.getHashedDeviceId(context)
        }
        return Pair(testDeviceId, testDeviceIds.contains(testDeviceId))
    }

    /**
     * Resolves the device ID the same way as getTestModeInfo before touching the shared list. The
     * changed flag is raised even when nothing was added or removed, so the next fetch resends the
     * full list regardless.
     */
    override fun setTestMode(enabled: Boolean) {
        if (isInitialized && testDeviceId.isNullOrEmpty()) {
            testDeviceId = googleHelper.getHashedDeviceId(context)
        }

        // Enabling appends the ID unless it is already present. Disabling, or enabling before
        // any ID is known, removes the matching entry.
        if (enabled && !testDeviceId.isNullOrEmpty()) {
            if (!testDeviceIds.contains(testDeviceId)) testDeviceIds.add(testDeviceId)
        } else {
            val index = testDeviceIds.indexOf(testDeviceId)
            if (index > -1) {
                testDeviceIds.removeAt(index)
            }
        }

        // the changed test device ids are applied on the next ad request
        testDeviceIdsChanged.set(true)
    }

    /**
     * A missing key falls back to "", which the parser ignores. IDs from configuration are added
     * on top of any already in the shared list.
     */
    @Throws(AdapterException::class)
    override fun onInit() {
        configuration?.optValue("test_device_ids", "")?.let {
            TestDeviceIdsParser.addTestDeviceIds(it)
        }
    }

    /**
     * Mediation adapter initialization is disabled unless configuration supplies a value other
     * than "true" (compared case-insensitively by toBoolean), since the default is "true". The SDK
     * initialize call runs on the UI executor after timed.run(). Only the benchmark branch records
     * the start time and calling thread before posting. Completion is signalled asynchronously
     * through AdapterStartedCallback, which is why isAdapterStartAsync returns true.
     */
    override fun onStart() {
        val benchmarkTag = "${networkTag}NetworkAdapter - measuring time to call SDK init()…"
        val startTime = Ref.LongRef()
        val executorThread = Ref.ObjectRef<Thread>()
        val endTime = Ref.LongRef()
        val endThread = Ref.ObjectRef<Thread>()
        val timed = TimedExecutionLogger(endTime, endThread, benchmarkTag, startTime, executorThread)
        if (Benchmark.isEnabled()) {
            startTime.element = System.currentTimeMillis()
            executorThread.element = Thread.currentThread()

            if (configuration?.optValue("disableMediationAdapterInitialization", "true")
                    ?.toBoolean() == true
            ) {
                MobileAds.disableMediationAdapterInitialization(context)
            }

            uiThreadExecutorService.execute {
                timed.run()

                sdkWrapper.initialize(context, AdapterStartedCallback(this))
            }
        } else {
            if (configuration?.optValue("disableMediationAdapterInitialization", "true")?.toBoolean() == true
            ) {
                MobileAds.disableMediationAdapterInitialization(context)
            }

            uiThreadExecutorService.execute {
                timed.run()

                sdkWrapper.initialize(context, AdapterStartedCallback(this))
            }
        }
    }

    /**
     * Returns an already-completed future for a missing ad unit (CONFIGURATION_ERROR) and for any
     * ad type outside banner, rewarded and interstitial (UNKNOWN). For supported types, the result
     * comes from the subclass fetcher.
     */
    override fun performNetworkFetch(options: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val scope = options.adType
        val placementId = options.networkInstanceId
        if (placementId.isEmpty()) {
            val result = SettableFuture.create<DisplayableFetchResult>()
            result.set(
                DisplayableFetchResult(
                    FetchFailure(RequestFailure.CONFIGURATION_ERROR, "Ad Unit not found.")
                )
            )
            return result
        }
        when (scope) {
            Constants.AdType.BANNER,
            Constants.AdType.REWARDED,
            Constants.AdType.INTERSTITIAL -> {
                // stored test device ids are only passed on when they changed since the last request
                val changedTestDeviceIds =
                    if (testDeviceIdsChanged.compareAndSet(true, false)) testDeviceIds else null
                // When the AdvertisingId is disabled or the app was declared for kids
                val isCoppa = (isAdvertisingIdDisabled || user.isChild)
                Logger.debug("${networkTag}NetworkAdapter - setting COPPA flag with the value of $isCoppa")

                // MobileAds holds one process-wide configuration, so these settings also affect
                // requests made outside this adapter.
                val requestConfiguration = MobileAds.getRequestConfiguration().toBuilder()
                // if we are here and have some stored test device ids to set
                if (changedTestDeviceIds != null) {
                    requestConfiguration.setTestDeviceIds(changedTestDeviceIds)
                }
                // COPPA maps to TRUE when set. Otherwise it maps to UNSPECIFIED, never FALSE,
                // which clears a TRUE left by an earlier request.
                requestConfiguration.setTagForChildDirectedTreatment(if (isCoppa) RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE else RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED)
                MobileAds.setRequestConfiguration(requestConfiguration.build())

                val extras = Bundle()
                extras.putString("platform_name", "fyber")

                // When this adapter is running in the gdprApplies scenario and the user hasn't granted
                // consent, we set the ad to be non-personalized.
                if (gdprConsent == 0) {
                    extras.putString("npa", "1")
                }

                // A new fetcher is built for every request, with the extras prepared above and
                // this adapter passed as its back reference.
                val fetcher = createNetworkFetcher(
                    scope,
                    extras,
                    context,
                    activityProvider,
                    uiThreadExecutorService,
                    executorService,
                    this
                )
                return fetcher.fetch(options)
            }
            else -> {}
        }
        val result = SettableFuture.create<DisplayableFetchResult>()
        result.set(
            DisplayableFetchResult(
                FetchFailure(RequestFailure.UNKNOWN, "Unknown ad type")
            )
        )
        return result
    }

    /**
     * Lists the same three types that performNetworkFetch accepts.
     */
    override fun getAllAdTypeCapabilities(): EnumSet<Constants.AdType> {
        return EnumSet.of(
            Constants.AdType.INTERSTITIAL, Constants.AdType.BANNER, Constants.AdType.REWARDED
        )
    }

    /**
     * Muting also sets the volume to 0, and unmuting restores it to full volume 1.
     */
    override fun muteAdsOnStart(muteAdsOnStart: Boolean) {
        MobileAds.setAppMuted(muteAdsOnStart)
        MobileAds.setAppVolume(if (muteAdsOnStart) 0f else 1f)
    }

    override fun getPermissions(): List<String> =
        listOf("android.permission.ACCESS_NETWORK_STATE", "android.permission.INTERNET")

    /**
     * Declares the SDK activity whose resumption createActivityVerifier and getAdTypeFromActivity
     * inspect.
     */
    override fun getActivities(): List<String> = listOf("com.google.android.gms.ads.AdActivity")

    /**
     * Stores the value that performNetworkFetch checks. Despite the parameter name, 0 is treated
     * as missing consent and produces the "npa" extra on later requests.
     */
    override fun setGdprConsent(gdprApplies: Int) {
        Logger.debug("${network.marketingName} SDK v$marketingVersion called with gdprConsent = $gdprApplies")
        gdprConsent = gdprApplies
    }

    /**
     * Handed to sdkWrapper.initialize in onStart. When invoked, it sets the adapter's
     * adapterStarted flag.
     */
    class AdapterStartedCallback(private val adapter: GoogleBaseNetworkAdapter<*, *>) :
        () -> Unit {

        override fun invoke() {
            adapter.adapterStarted.set(true)
        }

    }

    override fun isAdapterStartAsync() = true

    override fun getInterceptor(): AbstractInterceptor = interceptor

    /**
     * Shared by every subclass and instance in the process. A change made through one adapter
     * reaches the next fetch of any of them.
     */
    companion object {
        val testDeviceIds = ArrayList<String?>()
        val testDeviceIdsChanged = AtomicBoolean(false)
    }

    /**
     * Wires an ActivityResumeHandler with two callbacks for each resumed activity. One extracts
     * and stores ad metadata under the assumed ad type, and the other checks whether the activity
     * matches that type. Both are bound to the given adType.
     */
    fun createActivityVerifier(adType: Constants.AdType) = ActivityResumeHandler(
        activities,
        activityProvider,
        {
            interceptor.processAdActivity(adType, it)
        },
        { getAdTypeFromActivity(it, adType) },
        executorService
    )

    /**
     * Metadata is stored only when a placement ID was extracted. The creative ID is passed through
     * even if it is null. Both branches do the same work, and the benchmark branch only adds a
     * timing log.
     */
    private fun AdActivityMetadataInterceptor.processAdActivity(
        assumedAdType: Constants.AdType,
        adActivity: Activity
    ) {
        // Lazily created, so the instance ids are only resolved if the interceptor needs them.
        val instanceIds = lazy(InstanceIdsProvider(this@GoogleBaseNetworkAdapter))
        val benchmarkTag = "$tag - processAdActivity"
        if (Benchmark.isEnabled()) {
            val startTime = System.currentTimeMillis()
            val (placementId, creativeId) = extractMetadata(adActivity, instanceIds)

            placementId?.let { storeMetadataForInstance(assumedAdType, it, creativeId) }
            Logger.debug(Benchmark.measure(benchmarkTag, startTime, System.currentTimeMillis()).message())
        } else {
            val (placementId, creativeId) = extractMetadata(adActivity, instanceIds)

            placementId?.let { storeMetadataForInstance(assumedAdType, it, creativeId) }
        }
    }

    /**
     * Walks overlay parcel, then web-view holder, then ad type, and any null step falls back to
     * UNKNOWN. Activities that are not AdActivity also count as UNKNOWN. As a result, when
     * expectedAdType is UNKNOWN, any non-ad activity returns true.
     */
    private fun getAdTypeFromActivity(resumedActivity: Activity, expectedAdType: Constants.AdType): Boolean {
        val extractedAdType =
            if (resumedActivity is AdActivity) {
                val benchmarkTag = "${interceptor.tag} - getAdTypeFromActivity"
                if (Benchmark.isEnabled()) {
                    val startTime = System.currentTimeMillis()
                    val adType = interceptor.getOverlayInfoParcel(resumedActivity)
                        ?.let { interceptor.extractWebViewHolder(it) }
                        ?.let { interceptor.extractAdType(it) }
                        ?: Constants.AdType.UNKNOWN
                    Logger.debug(Benchmark.measure(benchmarkTag, startTime, System.currentTimeMillis()).message())
                    adType
                } else {
                    interceptor.getOverlayInfoParcel(resumedActivity)
                        ?.let { interceptor.extractWebViewHolder(it) }
                        ?.let { interceptor.extractAdType(it) }
                        ?: Constants.AdType.UNKNOWN
                }
            } else Constants.AdType.UNKNOWN

        return extractedAdType == expectedAdType
    }
}
