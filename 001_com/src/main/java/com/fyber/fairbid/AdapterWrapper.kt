/*
 * Adapts an INetworkAdapter to the NetworkAdapter base class. Every constructor dependency goes to
 * the base class, while network-specific queries and actions are forwarded to the wrapped adapter.
 * onInit, onStart and the credential check pass the adapter its configuration, or a minimal JSON
 * configuration when the base class holds none. Ad-type capabilities are converted from the
 * adapter's own enum into Constants.AdType once, on first use.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.internal.utils.DeviceUtils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.FetchCacheKeyPlacementIdProvider
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration
import com.fyber.fairbid.mediation.adapter.INetworkAdapter
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import org.json.JSONObject
import java.util.EnumSet
import java.util.concurrent.ScheduledThreadPoolExecutor

internal class AdapterWrapper(
    private val adapterInterface: INetworkAdapter,
    context: Context,
    activityProvider: ActivityProvider,
    clockHelper: Utils.ClockHelper,
    fetchResultFactory: FetchResult.Factory,
    adImageReporter: IAdImageReporter,
    screenUtils: ScreenUtils,
    executorService: ScheduledThreadPoolExecutor,
    uiThreadExecutorService: HandlerExecutorService,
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
) {

    /**
     * Lazy, so the adapter is queried and its types converted only on the first request; later
     * calls return the same set.
     */
    private val adTypeCapabilities: EnumSet<Constants.AdType> by lazy { adapterInterface.adTypesOf() }

    override val allAdTypeCapabilities: EnumSet<Constants.AdType> get() =
        adTypeCapabilities

    @Throws(AdapterException::class)
    override fun onInit() {
        // Declared to throw AdapterException, so an initialisation failure in the adapter reaches
        // the caller.
        adapterInterface.onInit(configurationOrDefault(), isAdvertisingIdDisabled)
    }

    override fun onStart() {
        // A new AdapterStartListener wrapping this instance receives the adapter's start outcome.
        adapterInterface.onStart(configurationOrDefault(), AdapterStartListener(this))
    }

    override fun getPermissions(): List<String> =
        adapterInterface.permissions

    override fun getActivities(): List<String> =
        adapterInterface.activities

    override fun isOnBoard(): Boolean =
        adapterInterface.isOnBoard()

    override val network: Network get() =
        adapterInterface.network

    override val marketingVersion: String get() =
        adapterInterface.version

    override fun performNetworkFetch(fetchOptions: FetchOptions) =
        adapterInterface.load(fetchOptions)

    override fun setGdprConsent(consent: Int) {
        // Only 1 and 0 are mapped to a boolean; any other value leaves the adapter's consent
        // untouched.
        when (consent) {
            1 ->
                adapterInterface.setGdprConsent(true)

            0 ->
                adapterInterface.setGdprConsent(false)
        }
    }

    override val areCredentialsAvailable get() =
        adapterInterface.areCredentialsAvailable(configurationOrDefault())

    override fun getCredentialsInfo(): List<String> {
        return adapterInterface.credentialsInfo
    }

    override fun getIconResource(): Int =
        adapterInterface.iconResource

    /**
     * Falls back to the base class resource when the adapter supplies none.
     */
    override fun getInstanceNameResource(): Int =
        adapterInterface.instanceNameText ?: super.getInstanceNameResource()

    override val minimumSupportedVersion: String get() =
        adapterInterface.minimumSupportedVersion

    override val hasTestMode: Boolean get() =
        adapterInterface.hasTestMode

    override fun getTestModeInfo(): Pair<String?, Boolean>? {
        // Converts the adapter's test-mode info into a pair of message and enabled flag, or null
        // when the adapter reports none.
        return adapterInterface.testModeInfo?.let {
            it.message to it.isTestModeEnabled
        }
    }

    override fun setTestMode(testMode: Boolean) {
        adapterInterface.setTestMode(testMode)
    }

    override val isMRECSupported: Boolean get() {
        return adapterInterface.isMRECSupported
    }

    /**
     * Both the base class and the adapter record the consent, the base class first.
     */
    override fun setPersonalizedAdsConsent(consent: Boolean) {
        super.setPersonalizedAdsConsent(consent)
        adapterInterface.setPersonalizedAdsConsent(consent)
    }

    override fun muteAdsOnStart(enabled: Boolean) {
        adapterInterface.muteAdsOnStart(enabled)
    }

    /**
     * When configuration is null, a new AdapterConfiguration is built from DEFAULT_CONFIGURATION. Nothing is cached, so every such call creates a fresh object.
     */
    private fun configurationOrDefault() =
        configuration ?: AdapterConfiguration(JSONObject(DEFAULT_CONFIGURATION))

    companion object {
        // A JSON object whose only field is a name.
        private const val DEFAULT_CONFIGURATION = "{\"name\":\"__\"}"

        // Maps each capability by enum name, so every adapter ad type needs a Constants.AdType
        // constant of the same name, or valueOf throws IllegalArgumentException. EnumSet.copyOf on
        // a plain list also throws when the list is empty, so the adapter must report at least one
        // capability.
        private fun INetworkAdapter.adTypesOf(): EnumSet<Constants.AdType> =
            EnumSet.copyOf(this.allAdTypeCapabilities.map { Constants.AdType.valueOf(it.name) })
    }
}
