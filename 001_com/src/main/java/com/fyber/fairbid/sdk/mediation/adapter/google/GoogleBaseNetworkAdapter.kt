/*
 * Connects the mediation framework to the Google Mobile Ads SDK, leaving each ad format's loading
 * to a subclass through createAdLoader. Availability depends on two SDK classes being present, and
 * credentials come from the app ID in the manifest metadata. A test device list in the companion
 * object is shared by every instance. setTestMode edits that list and raises a flag, and the next
 * performNetworkFetch consumes the flag and pushes the list to MobileAds. Each fetch also writes
 * the child-directed tag and builds an extras bundle from the consent stored by setGdprConsent, so
 * consent and test mode set beforehand apply to the following fetch.
 */
package com.fyber.fairbid.sdk.mediation.adapter.google

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.annotation.Keep

import com.fyber.fairbid.AdOverlayMetadataExtractor
import com.fyber.fairbid.ActivityInterceptor
import com.fyber.fairbid.AdUtils
import com.fyber.fairbid.AdApiWrapper
import com.fyber.fairbid.TestDeviceIdsParser
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.Constants.AdType.BANNER
import com.fyber.fairbid.internal.Constants.AdType.INTERSTITIAL
import com.fyber.fairbid.internal.Constants.AdType.MREC
import com.fyber.fairbid.internal.Constants.AdType.REWARDED
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.internal.utils.DeviceUtils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.AdapterDisabledReason
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.FetchCacheKeyPlacementIdProvider
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.abstr.protocol.TpnAdLoader
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration

import java.util.ArrayList
import java.util.EnumSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Base adapter parameterised by request and load-callback types; every constructor dependency
 * except googleInterceptor is forwarded unchanged to NetworkAdapter.
 */
abstract class GoogleBaseNetworkAdapter<Request : AdRequest, LoadCallback> @Keep constructor(
    private val googleInterceptor: AdOverlayMetadataExtractor,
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
    placementIdProvider: FetchCacheKeyPlacementIdProvider,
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
    placementIdProvider,
) {
    /**
     * Supplies this device's test hash through getHashedDeviceId, which is only called once the
     * adapter is initialized.
     */
    val testDeviceHelper = AdUtils
    /**
     * -1 means consent was never set; only the value 0 changes the request bundle.
     */
    @JvmField
    protected var gdprConsent = -1
    /**
     * Cached device hash, filled on the first test-mode call made after initialization and reused
     * afterwards.
     */
    private var testDeviceId: String? = null
    /**
     * Subclass-provided wrapper; onStart uses it to learn when the SDK has finished starting.
     */
    abstract val googleSdk: AdApiWrapper

    override fun isOnBoard(): Boolean = getAdapterDisabledReason() == null

    /**
     * Both SDK classes must be loadable; a missing class returns SDK_NOT_INTEGRATED, which also
     * makes isOnBoard false.
     */
    override fun getAdapterDisabledReason() = when {
        !Utils.classExists("com.google.android.gms.ads.AdActivity") -> AdapterDisabledReason.SDK_NOT_INTEGRATED
        !Utils.classExists("com.google.android.gms.ads.VersionInfo") -> AdapterDisabledReason.SDK_NOT_INTEGRATED
        else -> null
    }

    override val isMRECSupported: Boolean get() = true

    override val marketingVersion: String get() = MobileAds.getVersion().toString()

    /**
     * True only when the manifest metadata holds a non-empty app ID.
     */
    override val areCredentialsAvailable get() = appId.isNotEmpty()

    override fun getCredentialsInfo() = listOf("App ID: $appId")

    /**
     * Re-read from the package manager on every access rather than cached.
     */
    val appId: String
        get() {
            val key = "com.google.android.gms.ads.APPLICATION_ID"
            return try {
                val bundle: Bundle? =
                    context.packageManager.getApplicationInfo(
                        context.packageName,
                        PackageManager.GET_META_DATA
                    ).metaData
                // metaData is null when the application declares no meta-data, which yields an
                // empty ID just like a missing key.
                bundle?.getString(key) ?: ""
            } catch (e: PackageManager.NameNotFoundException) {
                Logger.error("MetaData key not found", e)
                ""
            }
        }

    override fun getInstanceNameResource(): Int = R.string.fb_ts_network_instance_ad_unit_id

    override val minimumSupportedVersion: String get() = "24.0.0"

    override val hasTestMode: Boolean get() = true

    /**
     * Returns the device hash paired with whether it is in the shared list; before initialization
     * the hash stays null and the flag is false.
     */
    override fun getTestModeInfo(): Pair<String?, Boolean> {
        if (isInitialized && testDeviceId.isNullOrEmpty()) {
            testDeviceId = testDeviceHelper.getHashedDeviceId(context)
        }
        val testDevice = testDeviceId
        return testDevice to testDeviceIds.contains(testDevice)
    }

    /**
     * Enabling adds the hash only when it is known. Disabling removes the first matching entry, if
     * there is one.
     */
    override fun setTestMode(enabled: Boolean) {
        if (isInitialized && testDeviceId.isNullOrEmpty()) {
            testDeviceId = testDeviceHelper.getHashedDeviceId(context)
        }
        val testDevice = testDeviceId
        if (enabled && !testDevice.isNullOrEmpty()) {
            if (!testDeviceIds.contains(testDevice)) {
                testDeviceIds.add(testDevice)
            }
        } else {
            val indexOfMyDevice = testDeviceIds.indexOf(testDevice)
            if (indexOfMyDevice > -1) {
                testDeviceIds.removeAt(indexOfMyDevice)
            }
        }
        // Raised on every call, even when the list did not change, so the next fetch pushes the
        // list again.
        testDeviceIdsChanged.set(true)
    }

    override fun onInit() {
        // A missing value is read as an empty string before being passed to
        // TestDeviceIdsParser.parse.
        configuration?.optValue("test_device_ids", "")?.let { TestDeviceIdsParser.parse(it) }
    }

    override fun onStart() {
        // The default "true" disables mediation adapter initialization unless configured
        // otherwise; with no configuration at all the safe call yields null, null == true is
        // false, and nothing is disabled.
        val disableMediationAdapterInitialization =
            configuration?.optValue("disableMediationAdapterInitialization", "true")?.toBoolean() == true
        if (disableMediationAdapterInitialization) {
            MobileAds.disableMediationAdapterInitialization(context)
        }
        // Start completes asynchronously (see isAdapterStartAsync); adapterStarted flips only when
        // the SDK reports it has started.
        googleSdk.getInternalStartedObservable(context) {
            adapterStarted.set(true)
        }
    }

    override fun performNetworkFetch(options: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val adType = options.adType
        // Without an instance ID the fetch fails immediately with an already-completed future, and
        // MobileAds is never touched.
        if (options.networkInstanceId.isEmpty()) {
            return SettableFuture.create<DisplayableFetchResult>().apply {
                set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.CONFIGURATION_ERROR,
                            "Ad Unit not found."
                        )
                    )
                )
            }
        }
        return when (adType) {
            INTERSTITIAL,
            BANNER,
            MREC,
            REWARDED,
            AdType.NATIVE -> {
                // Test devices are only pushed to the SDK after they changed
                val testDevices = if (testDeviceIdsChanged.compareAndSet(true, false)) {
                    testDeviceIds
                } else {
                    null
                }
                // Set COPPA
                val hasCOPPA: Boolean = isAdvertisingIdDisabled || user.isChild
                Logger.debug("${logPrefix}NetworkAdapter - setting COPPA flag with the value of $hasCOPPA")
                // Starting from the current global configuration keeps its other settings; when
                // testDevices is null, the test IDs set earlier stay in place.
                val requestConfigurationBuilder = MobileAds.getRequestConfiguration().toBuilder()
                if (testDevices != null) {
                    requestConfigurationBuilder.setTestDeviceIds(testDevices)
                }
                // A non-child request maps to UNSPECIFIED rather than FALSE.
                val tagForChildDirectedTreatment = when (hasCOPPA) {
                    true -> RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
                    false -> RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED
                }
                requestConfigurationBuilder.setTagForChildDirectedTreatment(tagForChildDirectedTreatment)
                // This configuration is global to the SDK and applies to every later request, not
                // only this one.
                MobileAds.setRequestConfiguration(requestConfigurationBuilder.build())
                val request = Bundle().apply {
                    putString("platform_name", "fyber")
                    // Consent 0 adds npa=1; -1 or any other value leaves the key out.
                    if (gdprConsent == 0) {
                        putString("npa", "1")
                    }
                }
                // The subclass builds the format-specific loader from the bundle, and its load
                // returns the future handed back to the caller.
                createAdLoader(
                    adType,
                    request,
                    context,
                    activityProvider,
                    uiThreadExecutorService,
                    executorService,
                    this
                ).load(options)
            }
            else -> SettableFuture.create<DisplayableFetchResult>().apply {
                set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.UNKNOWN,
                            "Unknown ad type"
                        )
                    )
                )
            }
        }
    }

    /**
     * MREC is not in this set.
     */
    override val allAdTypeCapabilities: EnumSet<AdType> get() {
        return EnumSet.of(INTERSTITIAL, BANNER, REWARDED)
    }

    override fun muteAdsOnStart(muted: Boolean) {
        MobileAds.setAppMuted(muted)
        // Volume follows the mute flag: 0 when muted, full volume (1) otherwise.
        MobileAds.setAppVolume(if (muted) 0f else 1f)
    }

    override fun getPermissions() = listOf(
        "android.permission.ACCESS_NETWORK_STATE",
        "android.permission.INTERNET",
    )

    override fun getActivities() = listOf("com.google.android.gms.ads.AdActivity")

    /**
     * Only stored here; it takes effect on the bundle built by the next performNetworkFetch.
     */
    override fun setGdprConsent(gdprConsent: Int) {
        Logger.debug(
            "${network.marketingName} SDK v${marketingVersion} called with gdprConsent = $gdprConsent"
        )
        this.gdprConsent = gdprConsent
    }

    override fun isAdapterStartAsync(): Boolean {
        return true
    }

    abstract fun createAdLoader(
        adType: AdType,
        request: Bundle,
        context: Context,
        activityProvider: ActivityProvider,
        uiThreadExecutorService: ExecutorService,
        executorService: ScheduledExecutorService,
        networkAdapter: GoogleBaseNetworkAdapter<*, *>
    ): TpnAdLoader

    abstract val logPrefix: String

    /**
     * Watches for the SDK's AdActivity. The verifier accepts only activities whose ad type, read
     * by googleInterceptor, matches adType, and a match is passed on to processAdActivity.
     */
    fun createActivityHandler(adType: AdType): ActivityInterceptor {
        return ActivityInterceptor(
            activityNames = listOf("com.google.android.gms.ads.AdActivity"),
            activityProvider = activityProvider,
            onAction = { activity ->
                handleAdActivity(adType, activity)
            },
            condition = { activity ->
                isActivityOfType(adType, activity)
            },
            executor = executorService
        )
    }

    private fun handleAdActivity(type: AdType, activity: Activity) {
        // Wrapped in lazy so the placement lookup runs only if the interceptor actually reads the
        // instance IDs.
        googleInterceptor.processAdActivity(activity, type, lazy { getInstanceIds() })
    }

    private fun isActivityOfType(type: AdType, activity: Activity): Boolean {
        return googleInterceptor.getAdTypeFromActivity(activity) == type
    }

    override val interceptor: AbstractInterceptor get() = googleInterceptor

    private fun getInstanceIds(): List<String> {
        // Collects the instance ID of every placement matched by name or alias.
        return getAllPlacementsForNameAndAliases().map { it.instanceId }
    }

    companion object {
        /**
         * Lives in the companion, so all adapter instances and subclasses read and modify the same
         * list.
         */
        val testDeviceIds: ArrayList<String> = ArrayList()
        /**
         * Starts false, so no fetch overrides the SDK's test devices until setTestMode is called.
         */
        internal val testDeviceIdsChanged = AtomicBoolean(false)
    }
}
