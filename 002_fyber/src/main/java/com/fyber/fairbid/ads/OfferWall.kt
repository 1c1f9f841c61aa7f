package com.fyber.fairbid.ads

import android.app.Activity
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.fyber.Fyber
import com.fyber.fairbid.AdSdk
import com.fyber.fairbid.ConfigurationData
import com.fyber.fairbid.ConfigurationFetcher
import com.fyber.fairbid.OfferWallContext
import com.fyber.fairbid.OfferWallRequestCallback
import com.fyber.fairbid.OfferWallShowListener
import com.fyber.fairbid.OneDtIdValue
import com.fyber.fairbid.PmnDelegateProvider
import com.fyber.fairbid.SdkCredentials
import com.fyber.fairbid.UrlBuilder
import com.fyber.fairbid.VcsErrorReporter
import com.fyber.fairbid.VirtualCurrencyRequestCallback
import com.fyber.fairbid.ads.offerwall.OfferWallListener
import com.fyber.fairbid.ads.offerwall.ShowOptions
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyRequestOptions
import com.fyber.fairbid.common.concurrency.FutureUtils
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Framework
import com.fyber.fairbid.internal.VirtualCurrencySettings
import com.fyber.fairbid.sdk.privacy.OfferWallPrivacyConsent
import com.fyber.fairbid.sdk.privacy.OfferWallPrivacyStandard
import com.fyber.requesters.OfferWallRequester
import com.fyber.requesters.RequestError
import com.fyber.requesters.VirtualCurrencyRequester
import com.fyber.user.User
import com.fyber.utils.FyberBaseUrlProvider
import com.fyber.utils.FyberLogger
import com.fyber.utils.StringUtils
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The OfferWall client.
 */
public object OfferWall {
    private val TAG = OfferWall::class.java.simpleName

    /**
     * The timeout that will be used when forcing a config load to get the ODT/one ID values
     *
     * It defaults to 5000ms (5s).
     *
     * If a different value is required, it should be set before the call to [OfferWall.start]
     */
    @VisibleForTesting
    internal var odtConfigtimeoutInMs: Long = 5000L

    /**
     * Set to true by start and reset when the SDK fails to start. Show, requestCurrency and the consent
     * methods all branch on it.
     */
    @VisibleForTesting
    internal val _isStarted = AtomicBoolean(false)

    @JvmStatic
    internal fun isStarted(): Boolean = _isStarted.get()

    /**
     * Consents given before start are held here. Start applies or clears them once; after start
     * they are no longer read.
     */
    private var ccpaConsent: OfferWallPrivacyConsent.CCPA? = null
    private var gdprConsent: OfferWallPrivacyConsent.GDPR? = null

    // The last user ID given to the setter, passed on to the SDK when it starts
    private var pendingUserId: String? = null

    /**
     * The user ID used by the SDK
     */
    @JvmStatic
    public var userId: String?
        get() = Fyber.getConfigs()?.sdkCredentials?.userId
        set(value) {
            // Recorded first, null included, so the next start uses the latest value. A null value
            // stops here and leaves the live credentials alone.
            pendingUserId = value
            value ?: return

            try {
                Fyber.getConfigs()?.sdkCredentials?.apply {
                    // An empty value throws IllegalArgumentException to the caller; only the
                    // not-started check below is caught.
                    require(!StringUtils.nullOrEmpty(value)) { "Invalid userId" }
                    // Before start the credentials equal EMPTY. The IllegalStateException is
                    // caught below and the value waits in pendingUserId.
                    check(Fyber.getConfigs().sdkCredentials != SdkCredentials.EMPTY) {
                        RequestError.SDK_NOT_STARTED.description
                    }
                    userId = value
                }
            } catch (e: IllegalStateException) {
                FyberLogger.w(TAG, "The SDK was not started yet, " +
                        "the provided userID value will be used upon the DT OfferWall SDK start.")
            }
        }

    /**
     * Starts the SDK.
     *
     * @param activity the activity used to start the SDK
     * @param appId the application ID
     * @param offerWallListener the listener notified of Offer Wall events
     * @param disableAdvertisingId an optional flag to disable the use of the Google Ad ID
     * in the platform. Defaults to false
     * @param virtualCurrencySettings optional virtual currency settings. Can be null
     */
    @JvmStatic
    @JvmOverloads
    public fun start(
        activity: Activity,
        appId: String,
        offerWallListener: OfferWallListener,
        disableAdvertisingId: Boolean = false,
        virtualCurrencySettings: VirtualCurrencySettings? = null
    ) {
        // A second call returns early, keeping the first appId, listeners and settings.
        if (isStarted()) {
            return
        }

        Framework.instance.run {
            applicationContext.updateContext(activity)

            val token = virtualCurrencySettings?.token
            // usesVc is true only for a non-null, non-empty token.
            val usesVirtualCurrency = !token.isNullOrEmpty()

            offerWallStartOptions.set(
                OfferWallStartOptions(
                    appId = appId,
                    usesVc = usesVirtualCurrency,
                    isAdvertisingIdDisabled = disableAdvertisingId
                )
            )

            // Mark the SDK as started
            _isStarted.compareAndSet(false, true)

            // The started flag is already set, so setConsent and removeConsent below take their
            // started branches and apply at once instead of storing again.
            ccpaConsent?.also {
                if (it.clearConsentOnInit) {
                    removeConsent(OfferWallPrivacyStandard.CCPA)
                } else {
                    setConsent(it)
                }
            }

            gdprConsent?.also {
                if (it.clearConsentOnInit) {
                    removeConsent(OfferWallPrivacyStandard.GDPR)
                } else {
                    setConsent(it)
                }
            }

            // The virtual currency listener is only replaced when settings are given; otherwise
            // the previous value stays.
            this.offerWallListener.set(offerWallListener)
            virtualCurrencySettings?.also {
                this.virtualCurrencyListener.set(it.virtualCurrencyListener)
            }

            // Only IllegalArgumentException is caught and logged with its stack trace. The started
            // flag set above is cleared when it is caught.
            try {
                val sdk = Fyber.with(appId, activity)

                virtualCurrencySettings?.also {
                    // The token is passed whenever settings exist, even when it is empty and
                    // usesVc is false.
                    sdk.withSecurityToken(it.token)
                }

                if (disableAdvertisingId) {
                    sdk.withoutAdId()
                }

                // Applied before sdk.start so the started credentials carry the user ID.
                pendingUserId?.also { sdk.withUserId(it) }

                sdk.start()
                val executorService = getExecutorService()

                // Read after sdk.start so the URL builder gets the credentials just set up.
                val configs = Fyber.getConfigs()
                val builder = UrlBuilder(FyberBaseUrlProvider.getBaseUrl("configs"), configs.sdkCredentials)
                builder.enableCorrectProvider = true
                // Forces a fresh configuration load so the ODT/one ID settings are fetched at
                // start.
                builder.forcingRequest = true
                val futureConfig = ConfigurationFetcher.requestConfiguration(configs, executorService, builder)
                // Reads odtConfigtimeoutInMs (default 5000) here, so changes after start have no
                // effect on this request.
                val futureConfigWithTimeout = FutureUtils.withTimeout(
                        futureConfig,
                        executorService,
                        odtConfigtimeoutInMs,
                        TimeUnit.MILLISECONDS
                )

                // Runs on the same executor with either the configuration or the error.
                futureConfigWithTimeout.addListener(SettableFuture.Listener(::onOdtIdRetrieved), executorService)

                analyticsReporter.onSdkStarted()
            } catch (e: IllegalArgumentException) {
                _isStarted.set(false)
                val writer = StringWriter()
                e.printStackTrace(PrintWriter(writer))
                Log.e(TAG, ("SDK did not start. You won't be able to show the Offer Wall nor request Virtual Currency: \n" +
                        "                |" + writer.buffer.toString()).trimMargin())
            }
        }
    }

    /**
     * Listeners are notified when the config enables one_dt_id (enabled defaults to true when
     * absent) or when the request timed out. Other errors notify nothing.
     */
    private fun onOdtIdRetrieved(data: ConfigurationData?, error: Throwable?) {
        data?.also { odtConfigurationData ->
            val enabled = odtConfigurationData.get("one_dt_id", OneDtIdValue(null)).get("enabled", true)
            if (enabled) {
                Framework.instance.oneDtIdConfig.startOdtRequest(AdSdk.OFFERWALL)
            } else {
                FyberLogger.d(TAG, "Odt Id retrieval is disabled")
            }
        }

        if (FutureUtils.isTimeoutError(error)) {
            Framework.instance.oneDtIdConfig.startOdtRequest(AdSdk.OFFERWALL)
        }
    }

    /**
     * Shows the Offer Wall SDK if available
     *
     * @param showOptions the options used to show the Offer Wall
     * @param placementId an optional placement ID to be associated with the request
     */
    @JvmStatic
    @JvmOverloads
    public fun show(
        showOptions: ShowOptions = ShowOptions(),
        placementId: String? = null
    ) {
        // Before start this returns silently, with no listener callback.
        if (!isStarted()) {
            return
        }

        Framework.instance.run {
            val helper = OfferWallContext(
                clockHelper,
                offerWallListener,
                analyticsReporter,
                applicationContext,
                oneDtIdConfig
            )

            // Read once so the analytics flag and the one_dtid parameter always agree.
            val odtId = PmnDelegateProvider.getOneDtid()

            analyticsReporter.reportShowRequested(showOptions, placementId, odtId.isNotEmpty())

            // Captured before the request starts and handed to the finished callback.
            val currentTimeMillis = clockHelper.currentTimeMillis
            val callback = OfferWallShowListener(
                offerWallListener,
                analyticsReporter,
                currentTimeMillis,
                showOptions
            )

            val offerWallRequester = OfferWallRequester.create(
                OfferWallRequestCallback(callback, placementId, helper)
            )

            placementId?.also(offerWallRequester::withPlacementId)

            offerWallRequester.closeOnRedirect(showOptions.closeOnRedirect)
            offerWallRequester.addParameters(showOptions.customParams)

            // The parameter is added only for a non-empty ID, after the custom parameters.
            if (odtId.isNotEmpty()) {
                offerWallRequester.addParameter("one_dtid", odtId)
            }

            offerWallRequester.request(helper.activityProvider.getForegroundActivity())
        }
    }

    /**
     * Starts a Virtual Currency request.
     *
     * @param options the options of the Virtual Currency request
     */
    @JvmStatic
    @JvmOverloads
    public fun requestCurrency(
        options : VirtualCurrencyRequestOptions = VirtualCurrencyRequestOptions()
    ) {
        // Before start this returns silently; no callback receives an error.
        if (!isStarted()) {
            return
        }
        Framework.instance.run {
            val currentTimeMillis = clockHelper.currentTimeMillis
            val serverCallbackHandler =
                VcsErrorReporter(virtualCurrencyListener, analyticsReporter, currentTimeMillis)

            val callback = VirtualCurrencyRequestCallback(
                options,
                serverCallbackHandler
            )

            // Tracked before the activity check, so requests with no foreground activity are still
            // counted.
            analyticsReporter.reportVcsRequest(options)
            val activity = applicationContext.getForegroundActivity()

            if (activity != null) {
                val virtualCurrencyRequester = VirtualCurrencyRequester.create(callback)
                options.currencyId?.also(virtualCurrencyRequester::forCurrencyId)
                virtualCurrencyRequester.notifyUserOnReward(options.toastOnReward)
                virtualCurrencyRequester.request(activity)
            } else {
                // With no foreground activity the request is not sent and the callback gets
                // NULL_CONTEXT_REFERENCE.
                callback.onRequestError(RequestError.NULL_CONTEXT_REFERENCE)
            }
        }
    }

    /**
     * Sets consent settings. Calling this method can have effects before the SDK is started, if this
     * method is called before the SDK is started, the consent settings will be kept in memory for
     * SDK initialisation. Alternatively, once SDK is started, this makes a real time change to the
     * settings.
     *
     * @param consent the consent you want to set
     *
     * @see OfferWallPrivacyConsent for specific details on usage
     */
    @JvmStatic
    public fun setConsent(
        consent: OfferWallPrivacyConsent) {
        // Consent changes are reported to analytics only after start. Before start they are only
        // stored.
        if (isStarted()) {
            val core = Framework.instance
            val analyticsReporter = core.analyticsReporter

            analyticsReporter.reportPrivacyConsent(consent)

            // if SDK has started, then we don't need to worry if the consent will be applied later
            // when we can, so we apply it immediately
            when (consent) {
                is OfferWallPrivacyConsent.CCPA ->
                    User.setIabUsPrivacyString(consent.privacyString, core.applicationContext.applicationContext)
                is OfferWallPrivacyConsent.GDPR ->
                    User.setGdprConsent(consent.consentGiven, core.applicationContext.applicationContext)
            }
        } else {
            // SDK not started, the consent will be applied later if due
            if (consent is OfferWallPrivacyConsent.CCPA) {
                // A later call replaces the pending consent of the same standard; only the last
                // one is applied at start.
                ccpaConsent = consent
            } else if (consent is OfferWallPrivacyConsent.GDPR) {
                gdprConsent = consent
            }
        }
    }

    /**
     * Removes consent settings. Calling this method can have effects before the SDK is started,
     * if this method is called before the SDK is started, the setting will remove the previously
     * set consent settings. Alternatively, once SDK is started, this makes a real time change
     * to the settings.
     */
    @JvmStatic
    public fun removeConsent(privacyStandard: OfferWallPrivacyStandard) {
        // After start, CCPA removal only logs; GDPR data is cleared right away.
        if (isStarted()) {
            // SDK is started, therefore we can proceed immediately
            if (privacyStandard == OfferWallPrivacyStandard.CCPA) {
                FyberLogger.w(TAG, "CCPA string clearing is deprecated! No action performed.")
            } else if (privacyStandard == OfferWallPrivacyStandard.GDPR) {
                User.clearGdprConsentData(Framework.contextReference.applicationContext)
            }
        } else {
            // SDK not started, we have to note that the consent settings must be cleared
            if (privacyStandard == OfferWallPrivacyStandard.CCPA) {
                // Drops any pending CCPA consent so start applies none.
                ccpaConsent = null
                FyberLogger.w(TAG, "CCPA string clearing is deprecated! No action performed.")
            } else if (privacyStandard == OfferWallPrivacyStandard.GDPR) {
                // Replaces any pending GDPR consent. Start then replays this value instead of the
                // earlier one.
                gdprConsent = OfferWallPrivacyConsent.GDPR(false, true)
            }
        }
    }

    /**
     * Enable or disable logging for the SDK.
     *
     * @param level the level at which log output should be turned on or off
     */
    @JvmStatic
    public fun setLogLevel(level: LogLevel) {
        // The when is exhaustive over LogLevel. OFF maps to null, which turns logging off instead
        // of setting a level.
        val fyberLevel = when (level) {
            LogLevel.VERBOSE -> FyberLogger.Level.VERBOSE
            LogLevel.DEBUG -> FyberLogger.Level.DEBUG
            LogLevel.INFO -> FyberLogger.Level.INFO
            LogLevel.WARNING -> FyberLogger.Level.WARNING
            LogLevel.ERROR -> FyberLogger.Level.ERROR
            LogLevel.OFF -> null
        }

        if (fyberLevel != null) {
            FyberLogger.enableLogging(true)
            FyberLogger.setLoggingLevel(fyberLevel)
        } else {
            FyberLogger.enableLogging(false)
        }
    }

    /**
     * An enum representing the SDK's different logging levels
     */
    public enum class LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR,
        OFF;

        /**
         * An empty companion lets callers declare extensions on LogLevel.Companion.
         */
        public companion object
    }
}
