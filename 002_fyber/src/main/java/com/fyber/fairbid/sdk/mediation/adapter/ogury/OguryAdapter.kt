/*
 * Connects the Ogury ad SDK to FairBid mediation as both a regular and a programmatic network
 * adapter. onInit must run before onStart: onInit reads and checks the asset key, and onStart uses
 * that key to build an OguryConfiguration, apply the child-privacy flag and start the SDK.
 * performNetworkFetch sends each request, by ad type, to a new cached-ad wrapper, and every
 * wrapper shares the single requestHelper. While testModeEnabled is set, the ad unit id gets a
 * "_test" suffix. The adapter also forwards GDPR consent to the Ogury choice manager and builds
 * programmatic session info from the asset key and an Ogury bidder token.
 */
package com.fyber.fairbid.sdk.mediation.adapter.ogury

import android.Manifest
import android.content.Context

import androidx.annotation.Keep

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.AdapterDisabledReason
import com.fyber.fairbid.ClassExistence
import com.fyber.fairbid.CachedBannerAd
import com.fyber.fairbid.DependencyChecks
import com.fyber.fairbid.OguryApiWrapper
import com.fyber.fairbid.OguryCachedInterstitialAd
import com.fyber.fairbid.OguryCachedRewardedAd
import com.fyber.fairbid.StartFailureReason
import com.fyber.fairbid.TriState
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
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
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import com.ogury.cm.OguryChoiceManagerExternal
import com.ogury.sdk.Ogury
import com.ogury.sdk.OguryConfiguration

import io.presage.common.token.OguryTokenProvider

import java.util.EnumSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean

class OguryAdapter @Keep constructor(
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
    context, activityProvider, clockHelper, fetchResultFactory,
    adImageReporter, screenUtils, executorService, uiThreadExecutorService,
    locationProvider, genericUtils, deviceUtils, fairBidListenerHandler,
    placementsHandler, onScreenAdTracker, user
), ProgrammaticNetworkAdapter {

    init {
        // Each dependency is paired with its name, so a null argument fails construction and the
        // failure names the argument.
        DependencyChecks.requireNonNullDependencies(
            context, "context",
            activityProvider, "activityProvider",
            clockHelper, "clockHelper",
            fetchResultFactory, "fetchResultFactory",
            adImageReporter, "adImageReporter",
            screenUtils, "screenUtils",
            executorService, "executorService",
            uiThreadExecutorService, "uiThreadExecutorService",
            locationProvider, "locationProvider",
            genericUtils, "genericUtils",
            deviceUtils, "deviceUtils",
            fairBidListenerHandler, "fairBidListenerHandler",
            placementsHandler, "placementsHandler",
            onScreenAdTracker, "onScreenAdTracker",
            user, "user"
        )
    }

    /**
     * One shared Ogury API object, handed to every cached banner, interstitial and rewarded ad
     * that performNetworkFetch creates.
     */
    @JvmField
    val requestHelper: OguryApiWrapper =
        OguryApiWrapper

    /**
     * A null result means the adapter is enabled, and isOnBoard depends on that; a missing Ogury
     * SDK class gives SDK_NOT_INTEGRATED instead.
     */
    override fun getAdapterDisabledReason(): AdapterDisabledReason? {
        val expectedClassName = "com.ogury.sdk.Ogury"
        val oguryClassExists = ClassExistence.isClassAvailable(expectedClassName, "classExists(expectedClassName)")

        if (!oguryClassExists) {
            Logger.error(
                "OguryAdapter - $canonicalName not 'on board': class $expectedClassName not found in the class path. Make sure you've declared the Ogury dependency."
            )
            return AdapterDisabledReason.SDK_NOT_INTEGRATED
        }

        return null
    }

    /**
     * Null until onInit runs; onStart, credentialsInfo and getProgrammaticSessionInfo all read it
     * afterwards.
     */
    @JvmField
    var assetKey: String? = null
    /**
     * Atomic, so a value written by setTestMode is seen by fetches that run on other threads.
     */
    @JvmField
    val testModeEnabled: AtomicBoolean = AtomicBoolean(false)
    @JvmField
    val iconResource: Int = R.drawable.fb_ic_network_ogury

    @Throws(AdapterException::class)
    override fun onInit() {
        // If the configuration is null, assetKey stays null and the check below throws.
        assetKey = configuration?.getValue("asset_key")
        val key = assetKey

        // A null key and an empty key are both rejected with NOT_CONFIGURED, so the adapter never
        // starts with an empty key.
        if (key.isNullOrEmpty()) {
            throw AdapterException(
                StartFailureReason.NOT_CONFIGURED,
                "Ogury's asset key is not present."
            )
        }
    }

    override fun onStart() {
        // If onInit did not store a key, start fails with the same NOT_CONFIGURED reason instead
        // of passing null to Ogury.
        val key = assetKey ?: throw AdapterException(
            StartFailureReason.NOT_CONFIGURED,
            "Ogury's asset key is not present."
        )

        val configuration = OguryConfiguration.Builder(context, key)
            .putMonitoringInfo("dt_fairbid_mediation_version", METADATA_VALUE)
            .build()

        // Either condition is enough: with advertising id disabled and user.isChild false, the
        // user is still treated as child-directed and the value sent is 2.
        val isChildDirected = isAdvertisingIdDisabled || user.isChild
        Logger.debug("OguryAdapter - setting COPPA flag with the value of $isChildDirected")

        // 2 flags the user as a child, 1 as not a child
        val childPrivacyValue = when (isChildDirected) {
            true -> 2
            false -> 1
        }
        // The child-privacy flag is applied before Ogury.start is called.
        Ogury.applyChildPrivacy(childPrivacyValue)

        Ogury.start(configuration)
    }

    override val permissions: List<String>
        get() = listOf(
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE
        )

    override val activities: List<String>
        get() = listOf(
            "io.presage.interstitial.ui.InterstitialActivity",
            "io.presage.interstitial.ui.InterstitialAndroid8TransparentActivity",
            "io.presage.interstitial.ui.InterstitialAndroid8RotableActivity",
            "io.presage.mraid.browser.ShortcutActivity",
            "io.presage.mraid.browser.Android8AndLaterShortcutActivity"
        )

    override fun isOnBoard(): Boolean =
        getAdapterDisabledReason() == null

    override val network: Network
        get() = Network.OGURY

    /**
     * Read from the Ogury SDK each time, not from METADATA_VALUE.
     */
    override val marketingVersion: String
        get() = Ogury.getSdkVersion().toString()

    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        // For example, instance id "abc" with test mode on becomes "abc_test".
        val testSuffix = if (testModeEnabled.get()) "_test" else ""

        val adUnitId = fetchOptions.networkInstanceId.plus(testSuffix)

        Logger.debug("OguryAdapter - adUnitId: $adUnitId")

        return when {
            // The raw instance id is checked, not adUnitId. With test mode on, an empty id becomes
            // "_test", and this branch still catches it.
            fetchOptions.networkInstanceId.isEmpty() -> {
                SettableFuture.create<DisplayableFetchResult>().apply {
                    set(DisplayableFetchResult(FetchFailure(
                        RequestFailure.CONFIGURATION_ERROR,
                        "There's no ${context.getString(getInstanceNameResource())} defined for this request"
                    )))
                }
            }
            else -> {
                // Each ad type gets its own new wrapper whose AdDisplay supports billable
                // impression callbacks. Banners go through fetch, while interstitial and rewarded
                // ads go through load.
                when (fetchOptions.adType) {
                    BANNER -> CachedBannerAd(
                        requestHelper,
                        adUnitId,
                        context,
                        AdDisplay.newBuilder().supportsBillableImpressionCallback(true).build()
                    ).fetch(fetchOptions)
                    INTERSTITIAL -> OguryCachedInterstitialAd(
                        requestHelper,
                        adUnitId,
                        context,
                        AdDisplay.newBuilder().supportsBillableImpressionCallback(true).build()
                    ).load(fetchOptions)
                    REWARDED -> OguryCachedRewardedAd(
                        requestHelper,
                        adUnitId,
                        context,
                        AdDisplay.newBuilder().supportsBillableImpressionCallback(true).build()
                    ).load(fetchOptions)
                    else -> {
                        // The future is already completed when it is returned, so the caller gets
                        // the INTERNAL failure at once.
                        SettableFuture.create<DisplayableFetchResult>().apply {
                            set(DisplayableFetchResult(
                                FetchFailure(
                                    RequestFailure.INTERNAL,
                                    "Ad type ${fetchOptions.adType} is not supported"
                                )
                            ))
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same "_test" suffix as performNetworkFetch, whatever the adType.
     */
    override fun provideTestModePmnInstanceId(adType: Constants.AdType, instanceId: String): String =
        "${instanceId}_test"

    override fun setGdprConsent(gdprConsentDecision: Int) {
        // 1 maps to TRUE, 0 to FALSE, and any other value (for example -1) to UNDEFINED.
        val triState = when (gdprConsentDecision) {
            1 ->
                TriState.TRUE
            0 ->
                TriState.FALSE
            else ->
                TriState.UNDEFINED
        }

        // If the TriState has no value, nothing is sent to the Ogury choice manager.
        triState.value?.let {
            OguryChoiceManagerExternal.setConsent(it, "CUSTOM")
        }
    }

    override fun muteAdsOnStart(mute: Boolean) {
        //NO-OP
    }

    /**
     * Passes the same "asset_key" name that onInit reads from the configuration.
     */
    override fun getAreCredentialsAvailable(): Boolean =
        !isConfigEmpty(configAssetKey)

    /**
     * Before onInit stores a key, the template renders the null as "Asset key: null".
     */
    override val credentialsInfo: List<String>
        get() = listOf("Asset key: $assetKey")

    companion object {
        // Sent to Ogury as monitoring info when onStart builds the configuration.
        private const val METADATA_VALUE = "3.54.0"
        private const val configAssetKey = "asset_key"
    }

    override fun getIconResource(): Int = iconResource
    override fun getInstanceNameResource(): Int = R.string.fb_ts_network_instance_ad_unit_id
    override fun getMinimumSupportedVersion(): String = "5.8.0"

    /**
     * The same three ad types that getAllProgrammaticAdTypeCapabilities reports.
     */
    override fun getAllAdTypeCapabilities(): EnumSet<Constants.AdType> =
        EnumSet.of(INTERSTITIAL, REWARDED, BANNER)

    override fun getTestModeInfo(): Pair<String, Boolean> =
        "Appending _test to Ad Unit IDs" to testModeEnabled.get()

    override fun getHasTestMode(): Boolean = true

    override fun setTestMode(enable: Boolean) {
        // The previous value returned by getAndSet is ignored, so this just stores the new flag.
        testModeEnabled.getAndSet(enable)
    }

    /**
     * A missing asset key is sent as an empty string, and the bidder token comes from the Ogury
     * token provider for this context.
     */
    override fun getProgrammaticSessionInfo(
        networkModel: NetworkModel,
        mediationRequest: MediationRequest
    ): ProgrammaticSessionInfo = ProgrammaticSessionInfo(
            networkModel.name,
            assetKey ?: "",
            OguryTokenProvider.getBidderToken(context)
        )

    override fun getAllProgrammaticAdTypeCapabilities(): EnumSet<Constants.AdType> =
        EnumSet.of(INTERSTITIAL, REWARDED, BANNER)
}
