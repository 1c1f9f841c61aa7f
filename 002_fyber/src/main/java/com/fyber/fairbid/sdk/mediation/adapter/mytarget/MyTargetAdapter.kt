/*
 * Connects the MyTarget SDK to the mediation framework as a network adapter. It reports whether
 * the SDK can be used, passes privacy and test-device settings to the SDK, and loads interstitial,
 * rewarded and banner ads into futures. During init it reads the configured test device ids,
 * starts looking up the SDK's instance id on the background executor, and sets the age-restriction
 * flag. A fetch parses the instance id as an integer slot id, then builds a cached ad wrapper on
 * the UI executor. It picks a companion load method by ad type and by whether a programmatic ad is
 * present, and SDK listeners complete the returned future. Test-mode methods read the instance-id
 * future without blocking and rebuild the SDK config from one shared test-id set.
 */
package com.fyber.fairbid.sdk.mediation.adapter.mytarget

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import androidx.annotation.StringRes
import com.fyber.fairbid.AdapterDisabledReason
import com.fyber.fairbid.ClassExistence
import com.fyber.fairbid.MyTargetApiWrapper
import com.fyber.fairbid.MyTargetBannerListener
import com.fyber.fairbid.MyTargetCachedBannerAd
import com.fyber.fairbid.MyTargetCachedInterstitialAd
import com.fyber.fairbid.MyTargetCachedInterstitialAdListener
import com.fyber.fairbid.MyTargetCachedRewardedAd
import com.fyber.fairbid.MyTargetCachedRewardedAdListener
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.createAdDisplay
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.Constants.AdType.BANNER
import com.fyber.fairbid.internal.Constants.AdType.INTERSTITIAL
import com.fyber.fairbid.internal.Constants.AdType.REWARDED
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.internal.utils.DeviceUtils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.ads.PMNAd
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import com.my.target.common.MyTargetConfig
import com.my.target.common.MyTargetManager
import com.my.target.common.MyTargetPrivacy
import com.my.target.common.MyTargetUtils
import java.util.EnumSet
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService

class MyTargetAdapter @Keep @JvmOverloads constructor(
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
    private val apiWrapper: MyTargetApiWrapper = MyTargetApiWrapper()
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
), ProgrammaticNetworkAdapter {

    /**
     * Computed once at construction, so the class-path and OS checks run before any other method;
     * isOnBoard reads this stored value instead of checking again.
     */
    private val disabledReason: AdapterDisabledReason? = getAdapterDisabledReason()
    /**
     * Assigned in onInit and null before it; while null, both test-mode methods treat the instance
     * id as an empty string.
     */
    private var instanceIdFuture: Future<String>? = null
    /**
     * Insertion-ordered set shared by onInit (configured ids) and setTestMode (this device's
     * instance id). Duplicates collapse, and its whole content is pushed to the SDK config on
     * every test-mode change.
     */
    private val testDeviceIds = linkedSetOf<String>()

    @DrawableRes
    override fun getIconResource(): Int = R.drawable.fb_ic_network_mytarget

    override val network: Network
        get() = Network.MYTARGET

    /**
     * Looks up the VERSION field of the SDK's version class by name, with "N/A" as the fallback
     * value.
     */
    override val marketingVersion: String get() =
        Utils.getValueWithoutInlining("com.my.target.common.MyTargetVersion", "VERSION", "N/A")

    override val areCredentialsAvailable: Boolean
        get() = true

    override fun onStart() {
        // no-op
    }

    override fun getCredentialsInfo() = emptyList<String>()

    @StringRes
    override fun getInstanceNameResource(): Int {
        return R.string.fb_ts_network_instance_slot_id
    }

    override val minimumSupportedVersion: String get() {
        return "5.18.0"
    }

    override val hasTestMode: Boolean
        get() = true

    override fun setTestMode(enable: Boolean) {
        // Reads the instance id without blocking. A lookup that has not finished or that threw
        // leaves the result as "", and a null future also yields "".
        val instanceId = this.instanceIdFuture?.let { future ->
            var result: String? = ""
            if (future.isDone) {
                try {
                    result = future.get()
                } catch (e: Exception) {
                    Logger.debug("Error getting the result - $e")
                }
            }
            result
        } ?: ""

        // A blank id is never registered. Enabling test mode before the lookup finishes therefore
        // falls to the else branch and switches debug mode off.
        if (enable && instanceId.isNotBlank()) {
            testDeviceIds.add(instanceId)
            MyTargetManager.setDebugMode(true)
        } else {
            // Removing a blank id changes nothing, because blank entries are never added to the
            // set.
            testDeviceIds.remove(instanceId)
            MyTargetManager.setDebugMode(false)
        }

        // Starts from the SDK's current config so only the test-device list changes. Configured
        // ids stay in the list either way: with configured "a,b" and instance id "x", enabling
        // sends a, b, x and disabling sends a, b.
        val newConfig =
            MyTargetConfig.Builder().from(MyTargetManager.getSdkConfig())
                .withTestDevices(*testDeviceIds.toTypedArray()).build()
        MyTargetManager.setSdkConfig(newConfig)
    }

    /**
     * The checks run in order, so when both fail the OS reason overwrites SDK_NOT_INTEGRATED; null
     * means the adapter is usable.
     */
    override fun getAdapterDisabledReason(): AdapterDisabledReason? {
        var reason: AdapterDisabledReason? = null
        if (!ClassExistence.isClassAvailable(
                "com.my.target.common.MyTargetActivity",
                "classExists(expectedClassName)"
            )
        ) {
            Logger.error("MyTargetAdapter - $marketingName not 'on board': class com.my.target.common.MyTargetActivity not found in the class path. Make sure you've declared the $marketingName dependency.")
            reason = AdapterDisabledReason.SDK_NOT_INTEGRATED
        }

        // Devices below API 21 are rejected even when the SDK classes are present.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            reason = AdapterDisabledReason.MINIMUM_OS_REQUIREMENTS_NOT_MET
        }

        return reason
    }

    /**
     * True only when getAdapterDisabledReason returned null at construction.
     */
    override fun isOnBoard(): Boolean {
        return this.disabledReason == null
    }

    @Throws(AdapterException::class)
    override fun onInit() {
        // The value is a comma-separated list. Blank pieces are dropped but pieces are not
        // trimmed, so "abc,,def" adds abc and def, while "abc, def" keeps the leading space in "
        // def".
        this.configuration?.optValue("test_device_ids", null)?.let { testDeviceIds ->
            testDeviceIds.split(",").filter {
                it.isNotBlank()
            }.forEach { id ->
                this.testDeviceIds.add(id)
            }
        }

        // Submitted to the background executor so init does not wait on the lookup; setTestMode
        // and getTestModeInfo read the result later.
        this.instanceIdFuture = requestInstanceId()

        // Either condition marks the user as age-restricted in the SDK; for example, an adult with
        // the advertising id disabled is still flagged.
        val isAdvertisingIdDisabledOrUserMarkedAsChild =
            isAdvertisingIdDisabled || user.isChild

        Logger.debug(
            "MyTargetAdapter - setting COPPA flag with the value of ${isAdvertisingIdDisabledOrUserMarkedAsChild}"
        )
        MyTargetPrivacy.setUserAgeRestricted(isAdvertisingIdDisabledOrUserMarkedAsChild)
    }

    /**
     * Returns the future at once. For supported types an SDK listener completes it later from the
     * UI executor, while a bad slot id or an unsupported type completes it before returning.
     */
    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val future = SettableFuture.create<DisplayableFetchResult>()
        val adType = fetchOptions.adType
        // The network instance id must parse as an Int: "12345" gives 12345, while "abc" or ""
        // give null.
        val slotId = fetchOptions.networkInstanceId.toIntOrNull()

        if (slotId == null) {
            val fetchFailure = FetchFailure(
                RequestFailure.CONFIGURATION_ERROR,
                "Slot Id not found."
            )
            val result = DisplayableFetchResult(fetchFailure)
            future.set(result)
            return future
        }

        when (adType) {
            // Each ad object is created and loaded on the UI executor. Inside apply, the static
            // type of this selects which companion load or loadPmn overload runs.
            BANNER -> uiThreadExecutorService.execute {
                MyTargetCachedBannerAd(
                    slotId,
                    context,
                    screenUtils,
                    createAdDisplay("newBuilder().build()")
                ).apply {
                    // A present programmatic ad selects the bid-markup path; for banners that path
                    // always ends in NO_FILL.
                    if (fetchOptions.pmnAd != null) {
                        loadPmn(this, fetchOptions.pmnAd, future)
                    } else {
                        load(this, future)
                    }
                }
            }
            INTERSTITIAL -> uiThreadExecutorService.execute {
                MyTargetCachedInterstitialAd(
                    slotId,
                    context,
                    createAdDisplay("newBuilder().build()")
                ).apply {
                    if (fetchOptions.pmnAd != null) {
                        loadPmn(this, fetchOptions.pmnAd, future)
                    } else {
                        load(this, future)
                    }
                }
            }
            REWARDED -> uiThreadExecutorService.execute {
                MyTargetCachedRewardedAd(
                    slotId,
                    context,
                    createAdDisplay("newBuilder().build()")
                ).apply {
                    if (fetchOptions.pmnAd != null) {
                        loadPmn(this, fetchOptions.pmnAd, future)
                    } else {
                        load(this, future)
                    }
                }
            }
            else -> {
                // Any type other than the three handled above fails with UNKNOWN and names the
                // type.
                val result =
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.UNKNOWN,
                            "Unknown ad type - $adType"
                        )
                    )
                future.set(result)
            }
        }

        return future
    }

    override fun getPermissions(): List<String> {
        return listOf(
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET
        )
    }

    override fun getActivities(): List<String> {
        return listOf(
            "com.my.target.common.MyTargetActivity"
        )
    }

    /**
     * All three types are allowed for regular fetching. The programmatic set below leaves out
     * banners, matching the banner loadPmn, which never loads.
     */
    override val allAdTypeCapabilities: EnumSet<AdType> get() {
        return EnumSet.of(
            INTERSTITIAL,
            BANNER,
            REWARDED
        )
    }

    /**
     * Only 0 and 1 are mapped; any other value, such as -1, leaves the SDK's consent state as it
     * was.
     */
    override fun setGdprConsent(gdprConsent: Int) {
        when (gdprConsent) {
            0 -> MyTargetPrivacy.setUserConsent(false)
            1 -> MyTargetPrivacy.setUserConsent(true)
            else -> {
                // no-op
            }
        }
    }

    /**
     * The superclass handling runs first. Opting out withdraws both CCPA and IAB consent, so
     * optOut = true sets both to false.
     */
    override fun cpraOptOut(optOut: Boolean) {
        super.cpraOptOut(optOut)
        MyTargetPrivacy.setCcpaUserConsent(!optOut)
        MyTargetPrivacy.setIabUserConsent(!optOut)
    }

    override fun muteAdsOnStart(mute: Boolean) = Unit

    /**
     * Returns the instance id and whether it is in the test-device set; before the lookup finishes
     * this is ("", false).
     */
    override fun getTestModeInfo(): Pair<String, Boolean> {
            val adId = instanceIdFuture?.let { future ->
                var result: String? = ""
                if (future.isDone) {
                    try {
                        result = future.get()
                    } catch (e: Exception) {
                        Logger.debug("Error getting the result - $e")
                    }
                }
                result
            } ?: ""
            // Only an id that setTestMode or the configuration placed in the set counts as
            // enabled.
            val isEnabled = adId.isNotBlank() && adId in testDeviceIds && adId.isNotBlank()
            return adId to isEnabled
        }

    override fun getProgrammaticSessionInfo(
        network: NetworkModel,
        mediationRequest: MediationRequest
    ): ProgrammaticSessionInfo {
        // Carries the network name, an empty second value and the bidder token the SDK builds from
        // the context.
        return ProgrammaticSessionInfo(
            network.name,
            "",
            MyTargetManager.getBidderToken(context)
        )
    }

    /**
     * Banners are excluded because MyTarget has no programmatic banners, as the banner loadPmn
     * shows.
     */
    override fun getAllProgrammaticAdTypeCapabilities() =
        EnumSet.of(
            INTERSTITIAL,
            REWARDED
        )

    /**
     * Runs collectInstanceId on the scheduled executor and returns its Future, which onInit
     * stores.
     */
    private fun requestInstanceId() = executorService.submit(Callable {
        collectInstanceId(context)
    })

    companion object {

        // Attaches a listener holding the future before calling load(), so the outcome of this
        // load reaches that future.
        private fun load(
            cachedBannerAd: MyTargetCachedBannerAd,
            settableFuture: SettableFuture<DisplayableFetchResult>
        ) {
            Logger.debug("MyTargetCachedBannerAd - load() called")
            cachedBannerAd.bannerView.value.listener =
                MyTargetBannerListener(cachedBannerAd, settableFuture)
            cachedBannerAd.bannerView.value.load()
        }

        private fun loadPmn(
            cachedBannerAd: MyTargetCachedBannerAd,
            pmn: PMNAd,
            settableFuture: SettableFuture<DisplayableFetchResult>
        ) {
            // Completes the future at once with NO_FILL and never calls the SDK.
            Logger.debug("MyTargetCachedBannerAd - loadPmn() called. PMN = $pmn")
            // MyTarget does not support programmatic Banners.
            settableFuture.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.NO_FILL,
                        "MyTargetCachedBannerAd - MyTarget does not have programmatic banners."
                    )
                )
            )
        }

        // Same pattern for interstitials: the listener completes the future and load() requests an
        // ad for the slot.
        private fun load(
            myTargetCachedInterstitialAd: MyTargetCachedInterstitialAd,
            settableFuture: SettableFuture<DisplayableFetchResult>
        ) {
            Logger.debug("MyTargetCachedInterstitialAd - load() called")
            myTargetCachedInterstitialAd.interstitialAd.listener =
                MyTargetCachedInterstitialAdListener(myTargetCachedInterstitialAd, settableFuture)
            myTargetCachedInterstitialAd.interstitialAd.load()
        }

        private fun loadPmn(
            myTargetCachedInterstitialAd: MyTargetCachedInterstitialAd,
            pmn: PMNAd,
            settableFuture: SettableFuture<DisplayableFetchResult>
        ) {
            Logger.debug("MyTargetCachedInterstitialAd - loadPmn() called. PMN = $pmn")
            myTargetCachedInterstitialAd.interstitialAd.listener =
                MyTargetCachedInterstitialAdListener(myTargetCachedInterstitialAd, settableFuture)
            // Loads the ad from the programmatic bid markup instead of a plain slot request; the
            // same listener type completes the future.
            myTargetCachedInterstitialAd.interstitialAd.loadFromBid(pmn.markup)
        }

        // Rewarded counterpart of the interstitial load, wiring the rewarded listener to the
        // future before loading.
        private fun load(
            myTargetCachedRewardedAd: MyTargetCachedRewardedAd,
            settableFuture: SettableFuture<DisplayableFetchResult>
        ) {
            Logger.debug("MyTargetCachedRewardedAd - load() called")
            myTargetCachedRewardedAd.rewardedAd.listener =
                MyTargetCachedRewardedAdListener(myTargetCachedRewardedAd, settableFuture)
            myTargetCachedRewardedAd.rewardedAd.load()
        }

        private fun loadPmn(
            myTargetCachedRewardedAd: MyTargetCachedRewardedAd,
            pmn: PMNAd,
            settableFuture: SettableFuture<DisplayableFetchResult>
        ) {
            Logger.debug("MyTargetCachedRewardedAd - loadPmn() called. PMN = $pmn")
            myTargetCachedRewardedAd.rewardedAd.listener =
                MyTargetCachedRewardedAdListener(myTargetCachedRewardedAd, settableFuture)
            // Loads the rewarded ad from the bid markup, as the interstitial programmatic path
            // does.
            myTargetCachedRewardedAd.rewardedAd.loadFromBid(pmn.markup)
        }

        private fun collectInstanceId(context: Context): String {
            // Reads "instance_id" from the SDK's collected info map, and a missing or null entry
            // gives "". A non-String value would throw ClassCastException inside the future; the
            // callers' catch logs it and they fall back to "".
            return MyTargetUtils.collectInfo(context)["instance_id"] as String? ?: ""
        }
    }
}
