/*
 * Connects FairBid's network adapter lifecycle to the InMobi SDK for interstitial, rewarded and
 * banner ads. onInit must succeed before onStart, because it reads and checks account_id and
 * stores it in the lateinit accountId that onStart and getProgrammaticSessionInfo read.
 * performNetworkFetch turns the instance id into a Long placement id and hands it to a per-type
 * loader on the UI-thread executor. That loader creates a cached ad, records it in one of three
 * maps keyed by placement id, and starts either a programmatic (pmn) load or a regular
 * InMobiInterstitial load whose listener completes the returned future. The privacy setters and
 * applyUserData forward consent, CCPA, age, postal code, gender and location to the SDK.
 */
package com.fyber.fairbid.sdk.mediation.adapter.inmobi

import android.Manifest
import android.content.Context
import android.location.Location

import androidx.annotation.Keep

import com.fyber.fairbid.AdapterErrorCode
import com.fyber.fairbid.InMobiCachedAd
import com.fyber.fairbid.InMobiCachedBannerAd
import com.fyber.fairbid.InMobiCachedRewardedAd
import com.fyber.fairbid.InMobiInitListener
import com.fyber.fairbid.InMobiInterstitialListener
import com.fyber.fairbid.InMobiRewardedAdListener
import com.fyber.fairbid.FailureMapper
import com.fyber.fairbid.LocationUpdateListener
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.FutureBinder
import com.fyber.fairbid.common.concurrency.SettableFuture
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
import com.fyber.fairbid.mediation.abstr.getBiddingOnlyTestModeInfo
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import com.fyber.fairbid.user.Gender
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.compliance.InMobiPrivacyCompliance
import com.inmobi.sdk.InMobiSdk

import java.util.EnumSet
import java.util.LinkedHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

import org.json.JSONException
import org.json.JSONObject

/**
 * InMobi adapter implementation.
 */
class InMobiAdapter @Keep constructor(
    context: Context, activityProvider: ActivityProvider, clockHelper: Utils.ClockHelper,
    fetchResultFactory: FetchResult.Factory, adImageReporter: IAdImageReporter, screenUtils: ScreenUtils,
    executorService: ScheduledExecutorService, uiThreadExecutorService: ExecutorService,
    locationProvider: LocationProvider, genericUtils: Utils, deviceUtils: DeviceUtils,
    fairBidListenerHandler: FairBidListenerHandler, placementsHandler: IPlacementsHandler,
    onScreenAdTracker: OnScreenAdTracker, user: IUser,
    placementIdProvider: FetchCacheKeyPlacementIdProvider
) : NetworkAdapter(
    context, activityProvider, clockHelper, fetchResultFactory, adImageReporter, screenUtils, executorService,
    uiThreadExecutorService, locationProvider, genericUtils, deviceUtils, fairBidListenerHandler,
    placementsHandler, onScreenAdTracker, user, placementIdProvider
), ProgrammaticNetworkAdapter {

    /**
     * Assigned only in onInit after the blank check, so reading it before a successful onInit
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var accountId: String
    /**
     * Holds the last state given to setGdprConsent, starting at -1. gdprConsentJson turns any
     * value other than 0 or 1 into an empty object, so onStart sends no consent flag until 0 or 1
     * is set.
     */
    private var gdprConsent = -1

    override val network get() = Network.INMOBI
    override val marketingVersion get() = InMobiSdk.getVersion()
    /**
     * This is the negation of isConfigEmpty for account_id. onInit still applies its own
     * null-or-blank check before using the value.
     */
    override val areCredentialsAvailable get() = !isConfigEmpty("account_id")
    override fun getCredentialsInfo() = listOf("Account ID: ${configuration?.getValue("account_id")}")
    override val minimumSupportedVersion get() = "11.1.0"
    override fun getIconResource() = R.drawable.fb_ic_network_inmobi
    override fun getActivities() = listOf("com.inmobi.ads.rendering.InMobiAdActivity")

    override fun getPermissions() = REQUIRED_PERMISSIONS
    override fun getInstanceNameResource(): Int = R.string.fb_ts_network_instance_placement_id
    override val allAdTypeCapabilities: EnumSet<AdType> get() = EnumSet.of(AdType.INTERSTITIAL, AdType.BANNER, AdType.REWARDED)
    override fun getAllProgrammaticAdTypeCapabilities(): EnumSet<AdType> =
        EnumSet.of(AdType.INTERSTITIAL, AdType.REWARDED, AdType.BANNER)
    /**
     * The adapter is on board exactly when getAdapterDisabledReason returns null, which here means
     * the InMobiSdk class was found.
     */
    override fun isOnBoard() = getAdapterDisabledReason() == null
    override fun isAdapterStartAsync(): Boolean = true
    override val isMRECSupported: Boolean get() = true
    override fun getAdapterDisabledReason(): AdapterDisabledReason? =
        when {
            // The check goes by class name, so a missing SDK yields SDK_NOT_INTEGRATED without
            // touching any InMobi class.
            !Utils.classExists("com.inmobi.sdk.InMobiSdk") -> {
                Logger.error("InMobiAdapter - $canonicalName not 'on board': com.inmobi.sdk.InMobiSdk not found in the class path.")
                AdapterDisabledReason.SDK_NOT_INTEGRATED
            }
            else -> {
                null
            }
        }

    private var testMode = false
    override val hasTestMode get() = true
    /**
     * The flag only feeds the reported test mode info. Nothing in this adapter passes it on to
     * InMobi.
     */
    override fun getTestModeInfo() = testMode.getBiddingOnlyTestModeInfo()
    override fun setTestMode(testModeEnabled: Boolean) {
        testMode = testModeEnabled
    }

    override fun muteAdsOnStart(muteAds: Boolean) {
        // no-op
    }

    /**
     * One value, ALL, serves both the regular and the programmatic fetch constraints while an ad
     * is on screen.
     */
    private val fetchConstraints = FetchConstraintsWhileOnScreen.ALL
    override fun getFetchConstraintsWhileShowing() = fetchConstraints
    override fun programmaticFetchConstraintsWhileShowing() = fetchConstraints

    /**
     * Each map is keyed by placement id. A new fetch for the same placement overwrites the earlier
     * entry, so only the latest cached ad per placement stays reachable here, and nothing in this
     * class removes entries.
     */
    internal val rewardedAds = LinkedHashMap<Long, InMobiCachedRewardedAd>()
    internal val interstitialAds = LinkedHashMap<Long, InMobiCachedAd>()
    internal val bannerAds = LinkedHashMap<Long, InMobiCachedBannerAd>()

    override fun onInit() {
        val accountId = configuration?.getValue("account_id")
        // A null or blank value throws NOT_CONFIGURED and leaves accountId unassigned.
        if (accountId.isNullOrBlank()) {
            throw AdapterException(
                AdapterErrorCode.NOT_CONFIGURED,
                "No account_id for InMobi"
            )
        }
        this.accountId = accountId
        // The log level follows Logger's state at the moment of init and is not updated later.
        InMobiSdk.setLogLevel(if (Logger.isEnabled()) InMobiSdk.LogLevel.DEBUG else InMobiSdk.LogLevel.NONE)
    }

    override fun onStart() {
        // The consent JSON reflects whatever setGdprConsent recorded before start. Changes made
        // later reach the SDK through updateGDPRConsent.
        InMobiSdk.init(
            context,
            accountId,
            gdprConsentJson(gdprConsent),
            InMobiInitListener(this)
        )
    }

    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val settableFuture = SettableFuture.create<DisplayableFetchResult>()
        val adType = fetchOptions.adType
        // For example, "12345" becomes 12345L, while "abc" or "" parse to null and become -1. A
        // literal "-1" is rejected the same way.
        val placementId = fetchOptions.networkInstanceId.toLongOrNull() ?: -1

        if (placementId == -1L) {
            settableFuture.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.CONFIGURATION_ERROR,
                        "Unsupported network instance id: ${fetchOptions.networkInstanceId}"
                    )
                )
            )
            return settableFuture
        }

        // The future is returned at once. The loaders run later on the UI-thread executor and
        // complete it through a listener or a binder.
        when (adType) {
            AdType.BANNER -> {
                uiThreadExecutorService.execute {
                    loadBannerAd(placementId, this, fetchOptions, settableFuture)
                }
            }

            AdType.INTERSTITIAL -> {
                uiThreadExecutorService.execute {
                    loadInterstitialAd(placementId, this, fetchOptions, settableFuture)
                }
            }

            AdType.REWARDED -> {
                uiThreadExecutorService.execute {
                    loadRewardedAd(placementId, this, fetchOptions, settableFuture)
                }
            }

            else -> {
                // Only ad types other than banner, interstitial and rewarded fail synchronously,
                // before any loader is scheduled.
                settableFuture.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.INTERNAL,
                            "Creative Type $adType not supported."
                        )
                    )
                )
            }
        }
        return settableFuture
    }

    override fun getSupportsMultiplePmnLoadsPerPlacement() = true

    override fun getProgrammaticSessionInfo(
        network: NetworkModel,
        mediationRequest: MediationRequest
    ): ProgrammaticSessionInfo {
        // This reads accountId, so it relies on onInit having run. The token comes from the InMobi
        // SDK at call time.
        return ProgrammaticSessionInfo("Inmobi_PMN", accountId, InMobiSdk.getToken())
    }

    override fun setGdprConsent(state: Int) {
        gdprConsent = state
        // The state is stored as well as sent, so a later onStart initializes the SDK with the
        // same consent.
        InMobiSdk.updateGDPRConsent(gdprConsentJson(state))
    }

    override fun setCcpaString(ccpaString: String) {
        super.setCcpaString(ccpaString)
        Logger.debug("calling InMobiPrivacyCompliance.setUSPrivacyString($ccpaString)")
        InMobiPrivacyCompliance.setUSPrivacyString(ccpaString)
    }

    /**
     * Each call registers one more LocationUpdateListener, which passes location updates to
     * applyLocation on the UI-thread executor. It then pushes the user's profile fields to the
     * SDK.
     */
    fun applyUserData() {
        val uiThreadExecutorService = uiThreadExecutorService
        // The add happens while holding the locationProvider monitor, so it cannot interleave with
        // other code that synchronizes on the same object.
        synchronized(locationProvider) {
            locationProvider.listeners.add(
                LocationUpdateListener(
                    ::applyLocation,
                    uiThreadExecutorService
                )
            )
        }

        // Age is set only when it can be derived from a birthdate, and it is narrowed to Int.
        user.ageFromBirthdate?.let { age -> InMobiSdk.setAge(age.toInt()) }

        user.postalCode?.let { InMobiSdk.setPostalCode(it) }

        // Only MALE and FEMALE are mapped. Any other value leaves InMobi's gender setting
        // untouched.
        when (user.gender) {
            Gender.MALE -> InMobiSdk.setGender(InMobiSdk.Gender.MALE)
            Gender.FEMALE -> InMobiSdk.setGender(InMobiSdk.Gender.FEMALE)
            else -> {}
        }
    }

    companion object {
        private val REQUIRED_PERMISSIONS = listOf(
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET,
        )

        /**
         * Runs on the UI-thread executor. The cached ad is put into rewardedAds before loading
         * starts. A pmn ad is handed to loadPmn with the caller's future. Otherwise a rewarded
         * listener that holds the future is attached to a new InMobiInterstitial, which is then
         * loaded.
         */
        private fun loadRewardedAd(
            placementId: Long,
            adapter: InMobiAdapter,
            fetchOptions: FetchOptions,
            future: SettableFuture<DisplayableFetchResult>,
        ) {
            val inMobiCachedRewardedAd = InMobiCachedRewardedAd(
                placementId,
                adapter.context,
                adapter.uiThreadExecutorService
            )
            adapter.rewardedAds[placementId] = inMobiCachedRewardedAd
            val pmnAd = fetchOptions.pmnAd

            if (pmnAd != null) {
                inMobiCachedRewardedAd.loadPmn(pmnAd, future)
            } else {
                Logger.debug("${inMobiCachedRewardedAd.logTag} - load() called")
                inMobiCachedRewardedAd.adListener = InMobiRewardedAdListener(inMobiCachedRewardedAd, future)
                val interstitial = InMobiInterstitial(
                    inMobiCachedRewardedAd.context,
                    inMobiCachedRewardedAd.placementId,
                    inMobiCachedRewardedAd.adListener
                )
                // Extras are applied before load() so that they accompany the request.
                interstitial.setExtras(FailureMapper.extras)
                interstitial.setListener(inMobiCachedRewardedAd.adListener)
                interstitial.load()
                // The interstitial is kept on the cached ad so that later code working with that
                // ad can reach it.
                inMobiCachedRewardedAd.interstitial = interstitial
            }
        }

        /**
         * Unlike the other loaders, there is no pmn branch here. The banner's own load receives
         * the full FetchOptions.
         */
        private fun loadBannerAd(
            placementId: Long,
            adapter: InMobiAdapter,
            fetchOptions: FetchOptions,
            future: SettableFuture<DisplayableFetchResult>,
        ) {
            val inMobiCachedBannerAd = InMobiCachedBannerAd(
                placementId,
                adapter.context,
                adapter.screenUtils
            )
            adapter.bannerAds[placementId] = inMobiCachedBannerAd
            // Binds the banner's own load future to the future that performNetworkFetch returned,
            // passing executorService as the executor.
            FutureBinder.bind(
                inMobiCachedBannerAd.load(fetchOptions),
                future,
                adapter.executorService
            )
        }

        /**
         * This mirrors loadRewardedAd but uses an InMobiInterstitialListener and stores the ad in
         * interstitialAds.
         */
        private fun loadInterstitialAd(
            placementId: Long,
            adapter: InMobiAdapter,
            fetchOptions: FetchOptions,
            future: SettableFuture<DisplayableFetchResult>,
        ) {
            val inMobiCachedAd = InMobiCachedAd(
                placementId,
                adapter.context,
                adapter.uiThreadExecutorService
            )
            adapter.interstitialAds[placementId] = inMobiCachedAd
            val pmnAd = fetchOptions.pmnAd

            if (pmnAd != null) {
                inMobiCachedAd.loadPmn(pmnAd, future)
            } else {
                Logger.debug("${inMobiCachedAd.logTag} - load() called")
                inMobiCachedAd.adListener = InMobiInterstitialListener(inMobiCachedAd, future)
                val interstitial = InMobiInterstitial(
                    inMobiCachedAd.context,
                    inMobiCachedAd.placementId,
                    inMobiCachedAd.adListener
                )
                interstitial.setExtras(FailureMapper.extras)
                interstitial.setListener(inMobiCachedAd.adListener)
                interstitial.load()
                inMobiCachedAd.interstitial = interstitial
            }
        }

        /**
         * Maps 0 to false and 1 to true under the consent-available key. Any other value, such as
         * the initial -1, yields {} with no key, which leaves consent unspecified.
         */
        private fun gdprConsentJson(gdprState: Int): JSONObject {
            return JSONObject().apply {
                try {
                    when (gdprState) {
                        0 -> put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, false)
                        1 -> put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, true)
                    }
                } catch (e: JSONException) {
                    // The exception is caught so that the function still returns the object built
                    // so far instead of throwing.
                    e.printStackTrace()
                }
            }
        }

        private fun applyLocation(location: Location?) {
            // A null location is passed straight through to the SDK.
            InMobiSdk.setLocation(location)
        }
    }
}
