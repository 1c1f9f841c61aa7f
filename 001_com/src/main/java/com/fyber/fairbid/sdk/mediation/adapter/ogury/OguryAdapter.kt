/*
 * Connects the Ogury SDK to the FairBid mediation layer for interstitial, rewarded and banner ads,
 * plus programmatic bidding tokens. onInit must run first: it copies the configured asset key into
 * assetKey, which onStart then requires before applying a child-privacy flag and launching
 * Ogury.start with a listener. Each fetch builds a fresh cached-ad loader for the requested ad
 * type and returns its future; configuration and type errors are returned as already-completed
 * failed futures rather than thrown. The testMode flag is shared between setTestMode and every
 * fetch, where it adds a suffix to the ad unit ID.
 */
package com.fyber.fairbid.sdk.mediation.adapter.ogury

import android.content.Context

import androidx.annotation.Keep

import com.fyber.fairbid.AdapterErrorCode
import com.fyber.fairbid.OguryApiWrapper
import com.fyber.fairbid.OguryBidTokenCallback
import com.fyber.fairbid.OguryCachedAd
import com.fyber.fairbid.OguryCachedBannerAd
import com.fyber.fairbid.OguryCachedRewardedAdLoader
import com.fyber.fairbid.OguryStartListener
import com.fyber.fairbid.ads.RequestFailure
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
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import com.ogury.ad.OguryBidTokenProvider
import com.ogury.sdk.Ogury

import java.util.EnumSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

/**
 * The adapter for Ogury Adserving with support for Rewarded, Interstitial,
 * and Banner ads.
 */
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
),ProgrammaticNetworkAdapter {
    /** Ogury Sdk static wrapper. */
    private val oguryApiWrapper = OguryApiWrapper

    /** The asset key is stored in the configuration. */
    var assetKey: String? = null

    /**
     * Written by setTestMode and read on every fetch and by testModeInfo; the atomic wrapper makes
     * a change made on one thread visible to the next fetch on another.
     */
    private val testMode: AtomicBoolean = AtomicBoolean(false)

    /**
     * onStart only launches Ogury.start with an OguryStartListener bound to this adapter, so start
     * is reported through that callback rather than by onStart returning.
     */
    override fun isAdapterStartAsync(): Boolean = true

    override fun getIconResource(): Int = R.drawable.fb_ic_network_ogury

    /**
     * Marked asynchronous because getProgrammaticSessionInfo receives its bid token through
     * OguryBidTokenCallback rather than as a return value.
     */
    override fun isBiddingRetrievalProcessAsync(): Boolean = true

    override val network: Network
        get() = Network.OGURY

    /**
     * The class lookup by name runs again on every read, and isOnBoard is derived from this
     * property, so both reflect the current class path.
     */
    override fun getAdapterDisabledReason(): AdapterDisabledReason? = if (!Utils.classExists("com.ogury.sdk.Ogury")) {
            Logger.warn("OguryAdapter - $canonicalName not 'on board': class com.ogury.sdk.Ogury not found in the class path. Make sure you've declared the Ogury dependency.")
            AdapterDisabledReason.SDK_NOT_INTEGRATED
        } else {
            null
        }

    @Throws(AdapterException::class)
    override fun onInit() {
        // A null configuration also yields null here. The value is stored before validation, so a
        // failed init still leaves assetKey holding what was read.
        val value = configuration?.getValue("asset_key")
        assetKey = value

        // Rejects both a missing and an empty key with NOT_CONFIGURED, which stops the adapter
        // before onStart.
        if (value.isNullOrEmpty()) {
            throw AdapterException(
                AdapterErrorCode.NOT_CONFIGURED,
                "Ogury's asset key is not present."
            )
        }
    }

    override fun onStart() {
        // Repeats the null check because onStart can only use a key that onInit has already
        // stored.
        val assetKey = this.assetKey ?: throw AdapterException(
            AdapterErrorCode.NOT_CONFIGURED,
            "Ogury's asset key is not present."
        )

        // Either condition marks the traffic as child-directed; for example, a disabled
        // advertising ID with a non-child user still gives true and therefore privacy value 2.
        val isChild = isAdvertisingIdDisabled || user.isChild
        Logger.debug("OguryAdapter - setting COPPA flag with the value of $isChild")
        // Child privacy treatment passed to Ogury: 2 for child-directed traffic, 1 otherwise
        val childPrivacy = when (isChild) {
            true -> 2
            false -> 1
        }
        // Applied before Ogury.start, so the privacy setting is already in place when the SDK
        // starts.
        Ogury.applyChildPrivacy(childPrivacy)

        Ogury.start(context, assetKey, OguryStartListener(this))
    }

    override fun getPermissions(): List<String> = listOf(
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE"
        )

    override fun getActivities(): List<String> = listOf(
            "com.ogury.ad.interstitial.ui.InterstitialActivity",
            "com.ogury.ad.interstitial.ui.InterstitialAndroid8TransparentActivity",
            "com.ogury.ad.interstitial.ui.InterstitialAndroid8RotableActivity"
        )

    override fun isOnBoard(): Boolean = getAdapterDisabledReason() == null

    override val marketingVersion: String
        get() = Ogury.getSdkVersion().toString()

    override fun performNetworkFetch(
        fetchOptions: FetchOptions
    ): SettableFuture<DisplayableFetchResult> {
        // The suffix is chosen anew on each fetch; with test mode on, instance ID abc becomes
        // abc_test, matching provideTestModePmnInstanceId.
        val adUnitId = if (testMode.get()) {
            fetchOptions.networkInstanceId + "_test"
        } else {
            fetchOptions.networkInstanceId
        }
        Logger.debug("OguryAdapter - adUnitId: $adUnitId")
        // An empty instance ID ends the fetch at once with a CONFIGURATION_ERROR result inside an
        // already-set future, so callers always get a future back.
        if (fetchOptions.networkInstanceId.isEmpty()) {
            return SettableFuture.create<DisplayableFetchResult>().apply {
                set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.CONFIGURATION_ERROR,
                            "There's no ${context.getString(R.string.fb_ts_network_instance_ad_unit_id)} defined for this request"
                        )
                    )
                )
            }
        }

        // Each branch creates a new loader object for this fetch and returns the future from its
        // load call. Interstitial and rewarded loaders also receive a fresh, empty AdDisplay.
        return when (fetchOptions.adType) {
            AdType.INTERSTITIAL -> {
                OguryCachedAd(oguryApiWrapper, adUnitId, context, AdDisplay.newBuilder().build()).load(fetchOptions)
            }
            AdType.BANNER -> {
                OguryCachedBannerAd(oguryApiWrapper, context, adUnitId).load(fetchOptions)
            }
            AdType.REWARDED -> {
                OguryCachedRewardedAdLoader(oguryApiWrapper, adUnitId, context, AdDisplay.newBuilder().build()).load(fetchOptions)
            }
            else -> {
                // Any type outside the three listed in allAdTypeCapabilities resolves immediately
                // with an INTERNAL failure naming the type.
                SettableFuture.create<DisplayableFetchResult>().apply {
                    set(
                        DisplayableFetchResult(
                            FetchFailure(
                                RequestFailure.INTERNAL,
                                "Ad type ${fetchOptions.adType} is not supported"
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * Uses the same suffix rule as performNetworkFetch and ignores adType, so every type gets an
     * identical test ID.
     */
    override fun provideTestModePmnInstanceId(adType: AdType, instanceId: String) = instanceId + "_test"


    override fun setGdprConsent(gdprConsent: Int) {
    }

    /**
     * Reads the configuration directly instead of assetKey, so it can report true before onInit
     * has run.
     */
    override val areCredentialsAvailable: Boolean
        get() = !isConfigEmpty("asset_key")

    /**
     * Shows the value stored by onInit; before that call it prints null.
     */
    override fun getCredentialsInfo(): List<String> = listOf("Asset key: $assetKey")

    override fun getInstanceNameResource(): Int = R.string.fb_ts_network_instance_ad_unit_id

    override val minimumSupportedVersion: String
        get() = "6.0.1"

    override val allAdTypeCapabilities: EnumSet<AdType>
        get() = EnumSet.of(AdType.INTERSTITIAL, AdType.REWARDED, AdType.BANNER)

    override fun muteAdsOnStart(mute: Boolean) {
    }

    /**
     * Pairs a fixed description with the live flag, so it changes whenever setTestMode is called.
     */
    override fun getTestModeInfo(): Pair<String, Boolean> = Pair("Appending _test to Ad Unit IDs", testMode.get())

    override val hasTestMode: Boolean
        get() = true

    override fun setTestMode(enabled: Boolean) {
        // The previous value returned by getAndSet is discarded, so this has the same effect as a
        // plain set.
        testMode.getAndSet(enabled)
    }

    override fun getProgrammaticSessionInfo(
        network: NetworkModel,
        mediationRequest: MediationRequest
    ): ProgrammaticSessionInfo? {
        // A latch of one is handed to OguryBidTokenCallback together with the ref, and the
        // callback fills the ref. await has no timeout, so the calling thread stays blocked until
        // the latch is released.
        val countDownLatch = CountDownLatch(1)
        val sessionInfoRef = Ref.ObjectRef<ProgrammaticSessionInfo?>()
        OguryBidTokenProvider.getBidToken(
            context,
            OguryBidTokenCallback(
                sessionInfoRef,
                network,
                this,
                countDownLatch
            )
        )
        // Blocks until the callback has stored the session info and released the latch
        countDownLatch.await()
        // Read only after await returns, so whatever the callback stored before counting down is
        // visible here. The nullable return type lets a token request end with no session info.
        return sessionInfoRef.element
    }

    /**
     * Matches allAdTypeCapabilities, so every ad type that can be fetched can also be bid on
     * programmatically.
     */
    override fun getAllProgrammaticAdTypeCapabilities(): EnumSet<AdType> = EnumSet.of(AdType.INTERSTITIAL, AdType.REWARDED, AdType.BANNER)
}
