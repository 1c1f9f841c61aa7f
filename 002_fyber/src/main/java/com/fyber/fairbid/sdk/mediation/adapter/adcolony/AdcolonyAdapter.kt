/*
 * Connects the mediation framework to the AdColony SDK for interstitial, rewarded and banner ads,
 * including programmatic (PMN) ads that carry their own markup. onInit reads the app ID from
 * configuration into appId, and onStart then passes it to AdColony.configure, so onInit must run
 * first. performNetworkFetch sends banners to AdColonyBannerFetcher and other ad types to
 * AdColony.requestInterstitial with an AdColonyAdListener. That listener completes the fetch
 * future from SDK callbacks, then serves as the cached ad that shows and reports display, click,
 * close and reward events. GDPR support is detected once by reflection and stored in a companion
 * field shared by every adapter instance.
 */
package com.fyber.fairbid.sdk.mediation.adapter.adcolony

import android.app.Application
import android.content.Context
import android.text.TextUtils

import androidx.annotation.Keep
import androidx.annotation.NonNull
import androidx.annotation.StringRes

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdOptions
import com.adcolony.sdk.AdColonyAppOptions
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyReward
import com.adcolony.sdk.AdColonyRewardListener
import com.adcolony.sdk.AdColonyZone
import com.fyber.fairbid.AdColonyBannerFetcher
import com.fyber.fairbid.AdapterFailureReason
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.utils.DeviceUtils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.FetchConstraintsWhileOnScreen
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
import com.fyber.fairbid.user.UserInfo

import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.util.EnumSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * All dependencies go straight to NetworkAdapter; this class only adds AdColony-specific setup,
 * fetching and privacy handling.
 */
class AdcolonyAdapter @Keep constructor(
    @NonNull context: Context,
    @NonNull activityProvider: ActivityProvider,
    @NonNull clockHelper: Utils.ClockHelper,
    @NonNull fetchResultFactory: FetchResult.Factory,
    @NonNull reporter: IAdImageReporter,
    @NonNull screenUtils: ScreenUtils,
    @NonNull scheduledExecutorService: ScheduledExecutorService,
    @NonNull executorService: ExecutorService,
    @NonNull locationProvider: LocationProvider,
    @NonNull genericUtils: Utils,
    @NonNull deviceUtils: DeviceUtils,
    @NonNull listenerHandler: FairBidListenerHandler,
    @NonNull placementsHandler: IPlacementsHandler,
    @NonNull onScreenAdTracker: OnScreenAdTracker,
) : NetworkAdapter(
    context,
    activityProvider,
    clockHelper,
    fetchResultFactory,
    reporter,
    screenUtils,
    scheduledExecutorService,
    executorService,
    locationProvider,
    genericUtils,
    deviceUtils,
    listenerHandler,
    placementsHandler,
    onScreenAdTracker,
), ProgrammaticNetworkAdapter {

    /**
     * Lock held around each fetch so banner fetcher creation and interstitial requests from
     * different threads reach the SDK one at a time.
     */
    val configLock = Any()
    /**
     * Null until onInit succeeds; read later by onStart and getProgrammaticSessionInfo.
     */
    var appId: String? = null

    /**
     * The newer SDK package is checked first, so if both SDK packages are present the adapter
     * still counts as on board.
     */
    override fun isOnBoard() = when {
        Utils.classExists("com.adcolony.sdk.AdColony") -> true
        Utils.classExists("com.jirbo.adcolony.AdColony") -> {
            Logger.warn("AdColony 2.x not supported, please update to AdColony 3.x")
            false
        }
        else -> false
    }

    override val network get() = Network.ADCOLONY

    @NonNull
    override val marketingVersion get() = AdColony.getSDKVersion()

    /**
     * True when the "app_id" configuration entry is not empty; onInit applies the same requirement
     * and throws when it is missing.
     */
    override val areCredentialsAvailable get() =
        !isConfigEmpty("app_id")

    @NonNull
    override fun getCredentialsInfo() = listOf(
        "App ID: " + configuration.getValue("app_id")
    )

    override fun getIconResource() = R.drawable.fb_ic_network_adcolony

    @StringRes
    override fun getInstanceNameResource() = R.string.fb_ts_network_instance_zone_id

    override val minimumSupportedVersion get() = "4.7.1"

    @Throws(AdapterException::class)
    override fun onInit() {
        // A missing or empty value makes onInit throw NOT_CONFIGURED, so onStart never configures
        // the SDK without an app ID.
        appId = configuration.getValue("app_id")

        if (appId.isNullOrEmpty()) {
            throw AdapterException(
                AdapterFailureReason.NOT_CONFIGURED,
                "No App ID for AdColony"
            )
        }
    }

    override fun onStart() {
        val appOptions = AdColonyAppOptions()
        // Amazon devices get "amazon" as the origin store; every other device keeps the SDK
        // default.
        if (genericUtils.isRunningOnAmazonDevice) {
            appOptions.setOriginStore("amazon")
        }

        // The child-directed flag follows isAdvertisingIdDisabled, while the COPPA framework flag
        // below follows UserInfo.isChild; the two are set independently.
        appOptions.setIsChildDirectedApp(isAdvertisingIdDisabled)

        val isChild = UserInfo.isChild()
        Logger.debug("AdColonyAdapter - setting COPPA flag with the value of $isChild")
        appOptions.setPrivacyFrameworkRequired("COPPA", isChild)

        // A foreground activity is used when there is one; otherwise the application context is
        // cast to Application, and that cast throws if the context is not an Application.
        val foregroundActivity = activityProvider.foregroundActivity
        if (foregroundActivity != null) {
            AdColony.configure(foregroundActivity, appOptions, appId)
        } else {
            AdColony.configure(context.applicationContext as Application, appOptions, appId)
        }

        Logger.debug("AdColonyAdapter: onStart Finished")
    }

    /**
     * The future is returned at once; it is completed right away for a missing zone ID, and
     * otherwise by the banner fetcher or by AdColonyAdListener callbacks.
     */
    override fun performNetworkFetch(@NonNull options: FetchOptions): SettableFuture<DisplayableFetchResult?> {
        val adType = options.adType

        val fetchResultFuture = SettableFuture.create<DisplayableFetchResult?>()

        Logger.debug("AdColonyAdapter: fetch called for $options")

        val zoneId = options.networkInstanceId
        // Check if the request contains all the required parameters.
        if (TextUtils.isEmpty(zoneId)) {
            // TextUtils.isEmpty is true for both null and "", so either case fails with
            // CONFIGURATION_ERROR before anything is sent to the SDK.
            fetchResultFuture.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.CONFIGURATION_ERROR,
                        "No zone id found."
                    )
                )
            )
            return fetchResultFuture
        }

        val pmnAd = options.pmnAd

        synchronized(configLock) {
            if (options.adType == AdType.BANNER) {
                // zoneId is non-null here because the isEmpty check above already returned for
                // null.
                val multiAdapter = AdColonyBannerFetcher(zoneId!!, screenUtils)

                if (pmnAd != null) {
                    multiAdapter.fetchPmn(pmnAd, fetchResultFuture)
                } else {
                    multiAdapter.fetch(fetchResultFuture)
                }
            } else {
                // Any non-banner type other than REWARDED is requested as a plain interstitial;
                // the flag later decides whether reward callbacks are honoured.
                val rewarded = adType == AdType.REWARDED
                val adColonyAdListener = AdColonyAdListener(
                    this,
                    fetchResultFuture,
                    rewarded,
                    pmnAd
                )
                val adColonyAdOptions = AdColonyAdOptions()
                if (pmnAd != null) {
                    // For programmatic ads the bid markup goes to the SDK under the "adm" option,
                    // so the ad comes from that markup rather than a regular zone request.
                    adColonyAdOptions.setOption("adm", pmnAd.markup)
                }
                AdColony.requestInterstitial(zoneId, adColonyAdListener, adColonyAdOptions)
            }
        }

        return fetchResultFuture
    }

    override val allAdTypeCapabilities get() = EnumSet.of(
        AdType.INTERSTITIAL,
        AdType.REWARDED,
        AdType.BANNER
    )

    override fun muteAdsOnStart(muted: Boolean) {
    }

    /**
     * Combines the network model name, the configured app ID and the SDK's collected signals;
     * appId is null if onInit has not run.
     */
    override fun getProgrammaticSessionInfo(
        @NonNull networkModel: NetworkModel,
        @NonNull mediationRequest: MediationRequest,
    ): ProgrammaticSessionInfo =
        ProgrammaticSessionInfo(
            networkModel.name,
            appId,
            AdColony.collectSignals()
        )

    override fun getPermissions(): List<String> =
        listOf(
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.INTERNET"
        )

    override fun getActivities() = listOf(
        "com.adcolony.sdk.AdColonyInterstitialActivity",
        "com.adcolony.sdk.AdColonyAdViewActivity"
    )

    /**
     * Does nothing until the SDK has app options, which happens after AdColony.configure in
     * onStart.
     */
    override fun setGdprConsent(gdprConsent: Int) {
        var options = AdColony.getAppOptions() ?: return

        var supported = gdprOptionSupported
        // The null check makes the reflection lookup happen only on the first call in the process;
        // later calls reuse the stored flag.
        if (supported == null) {
            supported = AtomicBoolean(false)
            gdprOptionSupported = supported
            val gdprString = "GDPR"

            // Checked only once: whether AdColonyAppOptions exposes a GDPR field
            if (Utils.classExists("com.adcolony.sdk.AdColonyAppOptions")) {
                var field: Field? = null
                try {
                    // getField finds only public fields, so the flag becomes true only if
                    // AdColonyAppOptions exposes a public field named "GDPR".
                    field = Class.forName("com.adcolony.sdk.AdColonyAppOptions").getField(gdprString)
                } catch (e: NoSuchFieldException) {
                    e.printStackTrace()
                } catch (ignored: ClassNotFoundException) {
                }
                // The value of this if/else expression goes into let, which turns the flag on only
                // when a field was found.
                field != null
            } else {
                false
            }.let {
                if (it) {
                    supported.set(true)
                }
            }
        }

        if (supported.get()) {
            // Consent 0 sets the GDPR consent string to "0" and consent 1 sets it to "1", both
            // marking GDPR as required. Any other value leaves the options unchanged.
            when (gdprConsent) {
                0 ->
                    options = options.setPrivacyFrameworkRequired("GDPR", true)
                        .setPrivacyConsentString(
                            "GDPR",
                            Integer.toString(0)
                        )
                1 ->
                    options = options.setPrivacyFrameworkRequired("GDPR", true)
                        .setPrivacyConsentString(
                            "GDPR",
                            Integer.toString(1)
                        )
            }
        }

        // Reached on every path past the early return, so the options are reapplied even when GDPR
        // is unsupported or the consent value was not 0 or 1.
        AdColony.setAppOptions(options)
    }

    @NonNull
    override fun getAllProgrammaticAdTypeCapabilities() = EnumSet.of(
        AdType.INTERSTITIAL,
        AdType.REWARDED,
        AdType.BANNER
    )

    /**
     * A request qualifies only if its ad type is supported and the instance is marked
     * programmatic. An MREC banner then depends on isMRECSupported; other banner sizes and
     * full-screen types return true.
     */
    override fun supportsProgrammatic(
        @NonNull instanceId: String,
        @NonNull mediationRequest: MediationRequest,
    ): Boolean {
        val adType = mediationRequest.adType
        if (!allProgrammaticAdTypeCapabilities.contains(adType) ||
            !placementsHandler.isInstanceProgrammatic(canonicalName, instanceId)
        ) {
            return false
        }

        if (adType == AdType.BANNER) {
            if (mediationRequest.internalBannerOptions.bannerSize === BannerSize.MREC) {
                return isMRECSupported
            }
        }

        return true
    }

    @NonNull
    override fun programmaticFetchConstraintsWhileShowing() = FetchConstraintsWhileOnScreen.NONE

    /**
     * Serves both as the SDK request listener and as the cached ad given to the mediation layer.
     * It holds the adapter only through a WeakReference, so the listener does not keep the adapter
     * alive.
     */
    class AdColonyAdListener(
        adapter: AdcolonyAdapter,
        val fetchFuture: SettableFuture<DisplayableFetchResult?>,
        val rewarded: Boolean,
        val pmnAd: PMNAd?,
    ) : AdColonyInterstitialListener(), CachedAd, AdColonyRewardListener {

        val adapterRef = WeakReference(adapter)

        /**
         * Set only in onRequestFilled; show and isAvailable dereference it with !!, so they
         * require a filled request.
         */
        var interstitial: AdColonyInterstitial? = null
        var adDisplay: AdDisplay? = null

        /**
         * If the adapter has been collected, nothing is shown and the previous adDisplay is
         * returned, which is null when show has never run.
         */
        override fun show(): AdDisplay? {
            val adapter = adapterRef.get()
            if (adapter != null) {
                if (rewarded) {
                    // The reward listener is registered with the SDK only for rewarded ads and is
                    // removed again in onReward.
                    AdColony.setRewardListener(this)
                    Logger.debug("AdColonyAdapterInterstitialAd: showing rewarded for zone id ${interstitial!!.zoneID}")
                } else {
                    Logger.debug("AdColonyAdapterInterstitialAd: showing interstitial for zone id ${interstitial!!.zoneID}")
                }
                // A new AdDisplay is built on each show; callbacks after this point report into
                // it.
                adDisplay = AdDisplay.newBuilder().build()

                interstitial?.show()
            }

            return adDisplay
        }

        override fun isAvailable() = !interstitial!!.isExpired

        override fun onRequestFilled(ad: AdColonyInterstitial) {
            Logger.debug("AdColonyAdapterInterstitialAd: onRequestFilled called for zone id = ${ad.zoneID}")
            pmnAd?.let {
                Logger.debug("AdColonyAdapterInterstitialAd: onRequestFilled with PMN = $it")
            }

            // interstitial is assigned before the future is completed, so anyone woken by the
            // result already finds the ad in place.
            val result = DisplayableFetchResult(this)
            interstitial = ad
            fetchFuture.set(result)
        }

        override fun onRequestNotFilled(zone: AdColonyZone) {
            Logger.debug("AdColonyAdapterInterstitialAd: onRequestNotFilled called for zone id = ${zone.zoneID}")
            pmnAd?.let {
                Logger.debug("AdColonyAdapterInterstitialAd: onRequestNotFilled with PMN = $it")
            }

            super.onRequestNotFilled(zone)

            // A zone with no fill completes the future with NO_FILL, so the caller does not wait
            // for a callback that will not come.
            fetchFuture.set(DisplayableFetchResult(
                FetchFailure(RequestFailure.NO_FILL, "NO_FILL")
            ))
        }

        override fun onClicked(ad: AdColonyInterstitial) {
            adDisplay?.clickEventStream?.sendEvent(true)
        }

        override fun onClosed(ad: AdColonyInterstitial) {
            // If a rewarded ad closes before onReward has resolved the reward, the reward is set
            // to false so waiting consumers finish. This needs show to have run, since adDisplay
            // is dereferenced with !!.
            if (rewarded && !adDisplay!!.rewardListener.isDone) {
                adDisplay!!.rewardListener.set(false)
            }

            adDisplay?.closeListener?.set(true)
        }

        override fun onOpened(ad: AdColonyInterstitial) {
            adDisplay?.displayEventStream?.sendEvent(DisplayResult.SUCCESS)
        }

        /**
         * The reward result is recorded only for rewarded ads, but the global reward listener is
         * removed in every case, so each show registers it again.
         */
        override fun onReward(@NonNull reward: AdColonyReward) {
            if (rewarded) {
                adDisplay?.rewardListener?.set(reward.success())
            }

            AdColony.removeRewardListener()
        }
    }

    companion object {
        /**
         * Null means GDPR support has not been checked yet; after the first setGdprConsent it
         * holds the result for all instances.
         */
        var gdprOptionSupported: AtomicBoolean? = null
    }
}
