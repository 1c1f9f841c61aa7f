/*
 * Connects the InMobi SDK to the mediation `NetworkAdapter` contract. `onInit` reads `account_id`,
 * and `onStart` starts InMobi asynchronously with the stored GDPR consent; after a successful
 * start it applies user data and the age-restriction flag, then completes `adapterStarted`. A
 * fetch parses the instance id as a Long and hands it to a static loader for the ad type on the
 * UI-thread executor. Each loader builds a cached ad, stores it in a per-type map keyed by
 * placement id, then either loads a programmatic ad or a new `InMobiInterstitial`, or, for
 * banners, forwards the banner's own fetch future into the returned one. `onInit` has to run
 * before `onStart` and `getProgrammaticSessionInfo`, because both read the lateinit `accountId`.
 */
package com.fyber.fairbid.sdk.mediation.adapter.inmobi

import android.content.Context
import android.location.Location

import androidx.annotation.Keep

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.concurrency.ConcurrencyErrors
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.InMobiCachedBannerAd
import com.fyber.fairbid.InMobiCachedInterstitialAd
import com.fyber.fairbid.CachedInMobiRewardedAd
import com.fyber.fairbid.InMobiErrorMapper
import com.fyber.fairbid.InMobiInterstitialListener
import com.fyber.fairbid.InMobiInterstitialListener2
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.internal.utils.DeviceUtils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.StartFailureReason
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.FetchConstraintsWhileOnScreen
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.abstr.getBiddingOnlyTestModeInfo
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.ClassExistence
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import com.fyber.fairbid.user.Gender
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.compliance.InMobiPrivacyCompliance
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener

import java.util.EnumSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

import org.json.JSONException
import org.json.JSONObject

class InMobiAdapter @Keep constructor(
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
), ProgrammaticNetworkAdapter {

    /**
     * Each map is keyed by placement id, so a later fetch for the same placement replaces the
     * earlier cached ad, while insertion order is kept.
     */
    private val rewardedAds: MutableMap<Long, CachedInMobiRewardedAd> = LinkedHashMap()
    private val interstitialAds: MutableMap<Long, InMobiCachedInterstitialAd> = LinkedHashMap()
    private val bannerAds: MutableMap<Long, InMobiCachedBannerAd> = LinkedHashMap()

    /**
     * Set only in `onInit` after the blank check; reading it earlier throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var accountId: String
    /**
     * -1 means consent was never set. 0 maps to consent unavailable and 1 to available; any other
     * value sends InMobi a consent object without that key.
     */
    private var gdprConsent = -1

    override val minimumSupportedVersion = "10.5.8"
    override val iconResource = R.drawable.fb_ic_network_inmobi
    override val instanceNameResource = R.string.fb_ts_network_instance_placement_id
    /**
     * The getter builds a new `EnumSet` on every read, so a caller that changes the set does not
     * affect later reads.
     */
    override val allAdTypeCapabilities: EnumSet<Constants.AdType>
        get() = EnumSet.of(
            Constants.AdType.INTERSTITIAL,
            Constants.AdType.BANNER,
            Constants.AdType.REWARDED
        )
    /**
     * The same three ad types are offered for programmatic fetches.
     */
    override val allProgrammaticAdTypeCapabilities: EnumSet<Constants.AdType>
        get() = EnumSet.of(
            Constants.AdType.INTERSTITIAL,
            Constants.AdType.REWARDED,
            Constants.AdType.BANNER
        )
    override val isMRECSupported = true

    /**
     * Muting is not passed to InMobi; the call does nothing.
     */
    override fun muteAdsOnStart(muteOnStart: Boolean) = Unit

    override fun getNetwork(): Network = Network.INMOBI

    override fun onInit() {
        // `configuration` may be null, and a null or blank value is rejected below.
        val accountId = configuration?.getValue("account_id")

        if (accountId.isNullOrBlank()) {
            // Throwing `NOT_CONFIGURED` here stops the start before `InMobiSdk.init` is reached.
            throw AdapterException(
                StartFailureReason.NOT_CONFIGURED,
                "No account_id for InMobi"
            )
        }
        // `isNullOrBlank` lets the compiler treat `accountId` as a non-null String from here on.
        this.accountId = accountId

        // InMobi logging follows the shared `Logger`: DEBUG when it is enabled, NONE otherwise.
        if (Logger.isEnabled()) {
            InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG)
        } else {
            InMobiSdk.setLogLevel(InMobiSdk.LogLevel.NONE)
        }
    }

    override fun onStart() {
        // The consent object reflects whatever `setGdprConsent` stored before start; with the
        // default -1 it goes to InMobi empty.
        val consentObject = JSONObject()

        if (gdprConsent == 0) {
            try {
                // If `put` fails, the stack trace is printed and init proceeds without the consent
                // key.
                consentObject.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, false)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } else if (gdprConsent == 1) {
            try {
                consentObject.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, true)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        InMobiSdk.init(
            context,
            accountId,
            consentObject,
            object : SdkInitializationListener {
                // On error, `adapterStarted` fails and user data and the COPPA flag are never
                // applied.
                override fun onInitializationComplete(e: Error?) {
                    if (e != null) {
                        adapterStarted.setException(e)
                        return
                    }

                    applyUserData()

                    // Age restriction turns on when either condition holds; for example, an adult
                    // user with the advertising id disabled still gets `true`.
                    val allowCOPPA = isAdvertisingIdDisabled || user.isChild
                    Logger.debug("InMobiAdapter - setting COPPA flag with the value of $allowCOPPA")
                    InMobiSdk.setIsAgeRestricted(allowCOPPA)

                    // Completed last, so anything waiting on `adapterStarted` sees user data and
                    // the age flag already set.
                    adapterStarted.set(true)
                }
            }
        )
    }

    /**
     * The adapter counts as on board only when InMobi's SDK class can be found at runtime.
     */
    override fun isOnBoard(): Boolean =
        ClassExistence.isClassAvailable(INMOBI_CLASS_NAME, "classExists(INMOBI_CLASS_NAME)")

    /**
     * Matches `onStart`, which returns before InMobi calls back and settles `adapterStarted`.
     */
    override fun isAdapterStartAsync(): Boolean = true
    override fun getPermissions(): List<String> = REQUIRED_PERMISSIONS

    override fun getActivities(): List<String> {
        return listOf("com.inmobi.ads.rendering.InMobiAdActivity")
    }

    override fun getMarketingVersion(): String = InMobiSdk.getVersion()

    override fun getFetchConstraintsWhileShowing(): FetchConstraintsWhileOnScreen =
        FetchConstraintsWhileOnScreen.ALL

    override fun programmaticFetchConstraintsWhileShowing(): FetchConstraintsWhileOnScreen =
        FetchConstraintsWhileOnScreen.ALL

    override val areCredentialsAvailable: Boolean
        get() = !isConfigEmpty("account_id")

    /**
     * If `configuration` is null, the string template prints "null" for the id.
     */
    override fun getCredentialsInfo(): List<String> {
        return listOf("Account ID: ${configuration?.getValue("account_id")}")
    }

    /**
     * The future is returned at once; it is completed either right here on failure or later by a
     * loader on the UI-thread executor.
     */
    override fun performNetworkFetch(options: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val future = SettableFuture.create<DisplayableFetchResult>()
        val adType = options.adType
        val networkInstanceId = options.networkInstanceId
        // -1 marks an instance id that is not a number
        val instanceId = try {
            networkInstanceId.toLong()
        } catch (e: NumberFormatException) {
            -1L
        }

        if (instanceId == -1L) {
            future.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.CONFIGURATION_ERROR,
                        "Unsupported network instance id: $networkInstanceId"
                    )
                )
            )
        } else {
            // Every supported type is loaded on the UI-thread executor, so InMobi objects are
            // created and loaded there.
            when (adType) {
                Constants.AdType.INTERSTITIAL -> {
                    uiThreadExecutorService.execute {
                        loadInterstitial(
                            instanceId,
                            this,
                            options,
                            future
                        )
                    }
                }

                Constants.AdType.BANNER -> {
                    uiThreadExecutorService.execute {
                        loadBanner(
                            instanceId,
                            this,
                            options,
                            future
                        )
                    }
                }

                Constants.AdType.REWARDED -> {
                    uiThreadExecutorService.execute {
                        loadRewarded(
                            instanceId,
                            this,
                            options,
                            future
                        )
                    }
                }

                else -> {
                    // Only interstitial, banner and rewarded are handled; any other type fails
                    // without touching InMobi.
                    future.set(
                        DisplayableFetchResult(
                            FetchFailure(
                                RequestFailure.INTERNAL,
                                "Creative Type $adType not supported."
                            )
                        )
                    )
                }
            }
        }

        return future
    }

    override fun setGdprConsent(consent: Int) {
        // Stored so a later `onStart` uses it, and also sent to InMobi right away through
        // `updateGDPRConsent`.
        this.gdprConsent = consent
        val consentObject = JSONObject()

        if (gdprConsent == 0) {
            try {
                consentObject.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, false)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } else if (gdprConsent == 1) {
            try {
                consentObject.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, true)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        InMobiSdk.updateGDPRConsent(consentObject)
    }

    /**
     * Read only by `getTestModeInfo`, which reports it through the bidding-only helper.
     */
    private var testMode = false

    override val hasTestMode: Boolean
        get() = true

    override fun getTestModeInfo(): Pair<String, Boolean> =
        getBiddingOnlyTestModeInfo(testMode)

    override fun setTestMode(enabled: Boolean) {
        testMode = enabled
    }

    override fun setCcpaString(ccpaString: String) {
        // The base class handles the string first, then the same string goes to InMobi's US
        // privacy setting.
        super.setCcpaString(ccpaString)
        Logger.debug("calling InMobiPrivacyCompliance.setUSPrivacyString($ccpaString)")
        InMobiPrivacyCompliance.setUSPrivacyString(ccpaString)
    }

    override fun getProgrammaticSessionInfo(
        network: NetworkModel,
        mediationRequest: MediationRequest
    ): ProgrammaticSessionInfo {
        // Each call asks InMobi for a fresh token and pairs it with a fixed network label and the
        // configured account id.
        return ProgrammaticSessionInfo(
            "Inmobi_PMN",
            accountId,
            InMobiSdk.getToken()
        )
    }

    private fun applyUserData() {
        // Locked on `locationProvider` because its listener list is shared. Each successful init
        // adds one more entry, and updates are delivered on the UI-thread executor.
        synchronized(locationProvider) {
            locationProvider.listeners.add(
                LocationProvider.ListenerEntry(::updateLocation, uiThreadExecutorService)
            )
        }

        // Age, postal code and gender are each sent only when the user has a value; a null leaves
        // InMobi's setting untouched.
        user.ageFromBirthdate?.let { age ->
            InMobiSdk.setAge(age.toInt());
        }

        user.postalCode?.let { postalCode ->
            InMobiSdk.setPostalCode(postalCode)
        }

        // Genders other than male and female leave InMobi's gender unset.
        when (user.gender) {
            Gender.MALE -> {
                InMobiSdk.setGender(InMobiSdk.Gender.MALE)
            }

            Gender.FEMALE -> {
                InMobiSdk.setGender(InMobiSdk.Gender.FEMALE)
            }

            else -> Unit
        }
    }

    companion object {
        /**
         * Class name checked by `isOnBoard` to decide whether the InMobi SDK is present.
         */
        private const val INMOBI_CLASS_NAME = "com.inmobi.sdk.InMobiSdk"

        private val REQUIRED_PERMISSIONS = listOf(
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.INTERNET"
        )

        /**
         * Called through the listener entry registered in `applyUserData`; it forwards each
         * location update to InMobi.
         */
        @JvmStatic
        private fun updateLocation(location: Location) {
            InMobiSdk.setLocation(location)
        }

        /**
         * The loaders are static and take the adapter explicitly; `performNetworkFetch` runs them
         * on the UI-thread executor.
         */
        @JvmStatic
        private fun loadInterstitial(
            placementId: Long,
            inmobiAdapter: InMobiAdapter,
            options: FetchOptions,
            result: SettableFuture<DisplayableFetchResult>
        ) {
            // Billable impression callbacks are enabled for interstitial, banner and rewarded
            // displays alike.
            val inMobiCachedInterstitialAd = InMobiCachedInterstitialAd(
                placementId,
                inmobiAdapter.context,
                inmobiAdapter.uiThreadExecutorService,
                AdDisplay.newBuilder().supportsBillableImpressionCallback(true).build()
            )

            // The ad is cached before loading starts, so the map holds it even if the load later
            // fails.
            inmobiAdapter.interstitialAds[placementId] = inMobiCachedInterstitialAd

            // With a programmatic ad in the options, `loadPmn` takes the result future and the
            // method returns before any `InMobiInterstitial` is created.
            options.pmnAd?.let {
                inMobiCachedInterstitialAd.loadPmn(it, result)
                return
            }

            Logger.debug("${inMobiCachedInterstitialAd.logPrefix} - load() called")
            // The listener receives the result future, so load outcomes reported by InMobi reach
            // the caller through it.
            inMobiCachedInterstitialAd.adListener = InMobiInterstitialListener(inMobiCachedInterstitialAd, result)
            val interstitial = InMobiInterstitial(
                inMobiCachedInterstitialAd.context,
                inMobiCachedInterstitialAd.placementId,
                inMobiCachedInterstitialAd.adListener
            )
            // The extras come from `InMobiErrorMapper` and are applied before `load()`.
            interstitial.setExtras(InMobiErrorMapper.extras)
            // The same listener is given both in the constructor and through `setListener`.
            interstitial.setListener(inMobiCachedInterstitialAd.adListener)
            interstitial.load()
            // The reference is kept on the cached ad after `load()` is called, so it can be used
            // once loading finishes.
            inMobiCachedInterstitialAd.ad = interstitial
        }

        @JvmStatic
        private fun loadBanner(
            placementId: Long,
            inmobiAdapter: InMobiAdapter,
            options: FetchOptions,
            result: SettableFuture<DisplayableFetchResult>
        ) {
            // Unlike the other two loaders, the banner takes `screenUtils` rather than the UI
            // executor, and it runs its own fetch from the options.
            val bannerAd = InMobiCachedBannerAd(
                placementId,
                inmobiAdapter.context,
                inmobiAdapter.screenUtils,
                AdDisplay.newBuilder().supportsBillableImpressionCallback(true).build()
            )

            inmobiAdapter.bannerAds[placementId] = bannerAd
            val future = bannerAd.fetch(
                options
            )
            // Relays the banner fetch's outcome into the caller's future on the background
            // executor.
            ConcurrencyErrors.forward(future, result, inmobiAdapter.executorService)
        }

        @JvmStatic
        private fun loadRewarded(
            placementId: Long,
            inmobiAdapter: InMobiAdapter,
            options: FetchOptions,
            result: SettableFuture<DisplayableFetchResult>
        ) {
            // Rewarded ads are also built on `InMobiInterstitial`; only the cached wrapper and
            // listener classes differ from the interstitial path.
            val rewardedAd = CachedInMobiRewardedAd(
                placementId,
                inmobiAdapter.context,
                inmobiAdapter.uiThreadExecutorService,
                AdDisplay.newBuilder().supportsBillableImpressionCallback(true).build()
            )

            inmobiAdapter.rewardedAds[placementId] = rewardedAd

            // The programmatic path hands the future to `loadPmnAd` and skips the regular load.
            options.pmnAd?.let {
                rewardedAd.loadPmnAd(it, result)
                return
            }

            Logger.debug("${rewardedAd.logPrefix} - load() called")
            // `InMobiInterstitialListener2` is paired with the rewarded wrapper and receives the
            // same result future.
            rewardedAd.adListener = InMobiInterstitialListener2(rewardedAd, result)
            val interstitial = InMobiInterstitial(
                rewardedAd.context,
                rewardedAd.placementId,
                rewardedAd.adListener
            )
            interstitial.setExtras(InMobiErrorMapper.extras)
            interstitial.setListener(rewardedAd.adListener)
            interstitial.load()
            rewardedAd.ad = interstitial
        }
    }

}
