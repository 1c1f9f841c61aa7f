/*
 * Plugs a mobile ads SDK into the mediation layer: it reports whether the SDK can run, keeps
 * configuration and consent, starts the SDK and routes fetches to a loader per format. onInit must
 * run before onStart, because onStart reads the stored configuration for the app id. When SDK
 * start calls back, startFuture completes, and any test-device or personalized-ads updates queued
 * through runWhenStarted then run on the scheduled executor. Test device ids live in a companion
 * set shared by all instances, and each change resends the whole set. The restricted-ads state is
 * tracked so that load touches the request configuration only when that state flips.
 */
package com.fyber.fairbid.sdk.mediation.adapter.nextgen

import android.os.Build
import android.os.Bundle
import androidx.annotation.VisibleForTesting
import com.fyber.fairbid.ads.PlacementType
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.ContextProvider
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.internal.utils.OSUtils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.AdapterDisabledReason
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration
import com.fyber.fairbid.mediation.adapter.INetworkAdapter
import com.fyber.fairbid.mediation.adapter.NetworkAdapterStartListener
import com.fyber.fairbid.mediation.adapter.TestModeInfo
import com.google.android.libraries.ads.mobile.sdk.MobileAds
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * apiWrapper defaults to the shared companion instance, and all three loaders receive the same
 * wrapper, so substituting it reroutes every SDK call the adapter makes.
 */
internal class NextGenNetworkAdapter(
    activityProvider: ActivityProvider,
    private val contextProvider: ContextProvider,
    screenUtils: ScreenUtils,
    scheduledExecutorService: ScheduledExecutorService,
    private val user: IUser,
    private val apiWrapper: NextGenApiWrapper = NextGenApiWrapper
) : INetworkAdapter {

    /**
     * Holds the SDK's hash of this device's id. It stays null until testModeInfo or setTestMode
     * fetches it after onInit.
     */
    private var testDeviceId: String? = null
    private var isAdvertisingIdDisabled = false
    private var initialized = false
    /**
     * Only notifyStarted completes this, with true, and nothing here fails it, so work queued by
     * runWhenStarted waits until SDK start succeeds.
     */
    private val startFuture = SettableFuture.create<Boolean>()
    /**
     * Holds the restricted-ads value last applied. It starts false, so a first load with
     * restrictions off sends no configuration update.
     */
    private val restrictedAdsFlag = AtomicBoolean(false)

    /**
     * null means no consent signal was given. Only an explicit false adds the npa extra.
     */
    private var gdprConsent: Boolean? = null

    private var adapterConfiguration: AdapterConfiguration? = null

    override val network = Network.NEXTGEN
    override val version: String
        get() = MobileAds.getVersion().toString()
    override val minimumSupportedVersion: String
        get() = "0.23.0-beta01"
    override val allAdTypeCapabilities = listOf(
        PlacementType.REWARDED, PlacementType.INTERSTITIAL, PlacementType.BANNER
    )
    override val isMRECSupported = true
    override val hasTestMode = true

    override val permissions: List<String>
        get() = listOf(
            android.Manifest.permission.ACCESS_NETWORK_STATE,
            android.Manifest.permission.INTERNET
        )

    override val iconResource: Int
        get() = 17170443

    override val instanceNameText: Int?
        get() = null

    override val adapterDisabledReason: AdapterDisabledReason?
        get() = when {
            // Both SDK classes must resolve. This is checked before the OS level, so a missing SDK
            // is reported as not integrated even on an old device.
            !Utils.classExists("com.google.android.libraries.ads.mobile.sdk.MobileAds") ||
                    !Utils.classExists("com.google.android.libraries.ads.mobile.sdk.common.VersionInfo") ->
                AdapterDisabledReason.SDK_NOT_INTEGRATED

            !osUtils.isSDKAPISupported() -> {
                Logger.debug(
                    "${network.marketingName} - requires API level 24 but device is ${osUtils.getApiVersion()}"
                )
                AdapterDisabledReason.MINIMUM_OS_REQUIREMENTS_NOT_MET
            }

            else ->
                null
        }

    override fun isOnBoard(): Boolean {
        // The class lookups and the OS check are re-evaluated on every call.
        return adapterDisabledReason == null
    }

    override val activities: List<String>
        get() = listOf("com.google.android.libraries.ads.mobile.sdk.common.AdActivity")

    /**
     * Built with Build.VERSION_CODES.N, the API level 24 threshold named in the disabled-reason
     * log. The setter is open for tests.
     */
    internal var osUtils: OSUtils = OSUtils(Build.VERSION_CODES.N)
        @VisibleForTesting set

    /**
     * Each loader gets its own bundle-extras retriever bound to this adapter instance.
     */
    internal var bannerAdLoader: NextGenBannerAdLoader = NextGenBannerAdLoader(
        contextProvider, screenUtils, BundleExtrasRetrieverOne(this), apiWrapper
    )
        @VisibleForTesting set

    internal var interstitialAdLoader: NextGenInterstitialAdLoader = NextGenInterstitialAdLoader(
        activityProvider,
        scheduledExecutorService,
        BundleExtrasRetrieverTwo(this),
        apiWrapper
    )
        @VisibleForTesting set

    internal var rewardedAdLoader: NextGenRewardedAdLoader = NextGenRewardedAdLoader(
        activityProvider,
        scheduledExecutorService,
        BundleExtrasRetrieverThree(this),
        apiWrapper
    )
        @VisibleForTesting set

    override fun onInit(
        adapterConfiguration: AdapterConfiguration, isAdvertisingIdDisabled: Boolean
    ) {
        this.adapterConfiguration = adapterConfiguration
        // The value is a comma-separated list. Entries are not trimmed, and only blank ones are
        // dropped, so "a,,b," adds a and b.
        adapterConfiguration.optValue(
            "test_device_ids", null
        )?.let {
            testDevices.addAll(it.split(",").filterNot(String::isBlank))
        }
        this.isAdvertisingIdDisabled = isAdvertisingIdDisabled
        // Only onInit sets this flag and nothing here resets it. It gates the device id lookups.
        initialized = true
    }

    override fun onStart(
        adapterConfiguration: AdapterConfiguration,
        startListener: NetworkAdapterStartListener
    ) {
        // The default is "true" and toBoolean compares case-insensitively, so the wrapper-wide
        // flag is set unless the configuration supplies another value. Nothing here clears it.
        if (adapterConfiguration.optValue("disableMediationAdapterInitialization", "true")
                .toBoolean()
        ) {
            NextGenApiWrapper.mediationAdapterInitDisabled = true
        }
        val applicationContext = contextProvider.requireContext()
        // Falls back to an empty id when onInit has not stored a configuration or app_id is
        // missing.
        val appId = this.adapterConfiguration?.getValue("app_id") ?: ""
        // The callback both notifies the listener and completes startFuture, which releases the
        // deferred updates.
        apiWrapper.initialize(applicationContext, appId) {
            notifyStarted(startListener, this)
        }
        // Sent right after initialize is called, without waiting for its callback, whenever the
        // configuration or earlier setTestMode calls left ids in the shared set.
        if (testDevices.isNotEmpty()) {
            apiWrapper.updateRequestConfiguration(testDevices.toList(), null, null)
        }
    }

    override fun areCredentialsAvailable(adapterConfiguration: AdapterConfiguration): Boolean {
        // Reads the configuration stored by onInit, not the argument.
        val appId = this.adapterConfiguration?.getValue("app_id") ?: ""
        return appId.isNotEmpty()
    }

    override val credentialsInfo: List<String>
        get() {
            val appId = this.adapterConfiguration?.getValue("app_id") ?: ""
            return listOf("App ID: $appId")
        }

    override fun setGdprConsent(consentGiven: Boolean?) {
        Logger.debug("${network.marketingName} SDK v$version called with gdprConsent = $consentGiven")
        this.gdprConsent = consentGiven
    }

    override fun muteAdsOnStart(muteAds: Boolean) {
        // Muting sets volume to 0.0 and unmuting to 1.0, so the two SDK settings always agree.
        MobileAds.setUserMutedApp(muteAds)
        val volume = if (muteAds) 0.0f else 1.0f
        MobileAds.setUserControlledAppVolume(volume)
    }

    override fun load(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        return when {
            // These fetches fail with an already-completed future before any request configuration
            // is touched.
            fetchOptions.isPmnLoad -> {
                val settableFuture = SettableFuture.create<DisplayableFetchResult>()
                settableFuture.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.CONFIGURATION_ERROR,
                            "Programmatic fetches are not supported"
                        )
                    )
                )
                settableFuture
            }

            // With no instance id there is no ad unit to request, so the fetch fails immediately.
            fetchOptions.networkInstanceId.isEmpty() -> {
                val settableFuture = SettableFuture.create<DisplayableFetchResult>()
                settableFuture.set(
                    DisplayableFetchResult(
                        FetchFailure(RequestFailure.CONFIGURATION_ERROR, "Ad Unit not found.")
                    )
                )
                settableFuture
            }

            else -> {
                // Restricted ads are needed when the advertising id is disabled or the user is a child;
                // the request configuration is only updated when that state changes.
                val useRestrictedAds = isAdvertisingIdDisabled || user.isChild
                // getAndSet returns the previously applied value and stores the new one in one
                // step. For example, if the last load was unrestricted (false) and the user is now
                // a child (true), it returns false, the values differ and one update is sent; the
                // next child load sees true and skips it.
                val initializedWithRestrictedAds =
                    restrictedAdsFlag.getAndSet(useRestrictedAds)
                val needsRequestConfigurationChange =
                    initializedWithRestrictedAds != useRestrictedAds
                if (needsRequestConfigurationChange) {
                    apiWrapper.updateRequestConfiguration(
                        null, useRestrictedAds, null
                    )
                }

                when (fetchOptions.adType) {
                    AdType.INTERSTITIAL -> interstitialAdLoader.load(fetchOptions)
                    AdType.REWARDED -> rewardedAdLoader.load(fetchOptions)
                    AdType.BANNER -> bannerAdLoader.load(fetchOptions)
                    // Any other ad type has no loader, so it resolves at once with an UNKNOWN
                    // failure.
                    else -> {
                        val settableFuture = SettableFuture.create<DisplayableFetchResult>()
                        settableFuture.set(
                            DisplayableFetchResult(
                                FetchFailure(RequestFailure.UNKNOWN, "Unknown ad type")
                            )
                        )
                        settableFuture
                    }
                }
            }
        }
    }

    override val testModeInfo: TestModeInfo
        get() {
            // The lookup happens only after onInit and is retried on each read while the hash is
            // null or empty.
            if (initialized && (testDeviceId.isNullOrEmpty())) {
                testDeviceId =
                    apiWrapper.getDeviceIdHash(contextProvider.requireContext())
            }

            // Test mode reads as on only when the hash is in the shared set, which holds ids from
            // configuration and from setTestMode.
            val testModeEnabled = testDeviceId?.let { testDevices.contains(it) } ?: false

            return TestModeInfo(testDeviceId, testModeEnabled)
        }

    override fun setTestMode(enabled: Boolean) {
        if (initialized && testDeviceId.isNullOrEmpty()) {
            testDeviceId =
                apiWrapper.getDeviceIdHash(contextProvider.requireContext())
        }
        // Enabling with a known hash adds it. Any other case removes the current hash, so enabling
        // without a hash changes nothing.
        if (enabled && !testDeviceId.isNullOrEmpty()) {
            testDeviceId?.also {
                testDevices.add(it)
            }
        } else testDeviceId?.also {
            testDevices.remove(it)
        }
        // The whole shared set is resent, not just this id, and only once start has completed.
        runWhenStarted { applyTestDevices(this) }
    }

    // Runs the function right away if the SDK has started, otherwise once start completes.
    private fun runWhenStarted(function: () -> Unit) {
        if (startFuture.isDone()) {
            function()
        } else {
            // The queued function runs on the scheduled executor, not on the caller's thread. It
            // never runs if start never completes.
            startFuture.addListener({ _, _ -> function() }, executor)
        }
    }

    /**
     * A new Bundle is built on every read from the current consent, so a later setGdprConsent
     * affects every later read.
     */
    val bundleExtras: Bundle
        get() {
            val bundle = Bundle()
            bundle.putString("platform_name", "fyber")
            // Only an explicit denial adds npa=1. Both null and true leave it out.
            if (gdprConsent == false) {
                bundle.putInt("npa", 1)
            }
            return bundle
        }

    override fun setPersonalizedAdsConsent(consent: Boolean) {
        // The value is applied only after SDK start, so consent set earlier is held until start
        // completes.
        runWhenStarted { applyPersonalizedAds(this, consent) }
    }

    private val executor: ScheduledExecutorService = scheduledExecutorService

    companion object {

        /**
         * The listener hears onStarted before startFuture completes, so it runs before any queued
         * test-device or consent updates.
         */
        private fun notifyStarted(
            listener: NetworkAdapterStartListener, adapter: NextGenNetworkAdapter
        ) {
            listener.onStarted()
            adapter.startFuture.set(true)
        }

        private fun applyTestDevices(adapter: NextGenNetworkAdapter) {
            // Passes null in the two slots that load and applyPersonalizedAds fill.
            adapter.apiWrapper.updateRequestConfiguration(testDevices.toList(), null, null)
        }

        private fun applyPersonalizedAds(adapter: NextGenNetworkAdapter, isAdTrackingEnabled: Boolean) {
            adapter.apiWrapper.updateRequestConfiguration(null, null, isAdTrackingEnabled);
        }

        /**
         * This set lives in the companion, so every adapter instance and every onInit adds to one
         * process-wide set that nothing here clears.
         */
        private val testDevices = mutableSetOf<String>()

    }
}
