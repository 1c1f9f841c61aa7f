/*
 * Configures and launches the SDK through one shared instance. configureForAppId builds that
 * instance from internally located privacy state, SDK state and OS helpers. The chained setters
 * then record options into the privacy state or into instance fields, and they only take effect
 * while the SDK has not yet started. start(context) hands the stored listeners to the listener
 * handler, runs the start checks, and brings up reporting and mediation, so every option must be
 * set before start is called. Later start calls only refresh the stored context.
 */
package com.fyber

import android.app.Activity
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.webkit.CookieSyncManager

import androidx.annotation.NonNull
import androidx.annotation.Nullable

import com.fyber.fairbid.MediationEventReporter
import com.fyber.fairbid.ads.FairBidListener
import com.fyber.fairbid.ads.mediation.MediationStartedListener
import com.fyber.fairbid.CrashReportHandler
import com.fyber.fairbid.DebugFlags
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.FairBidState
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.internal.utils.OSUtils
import com.fyber.fairbid.ConsentPurpose
import com.fyber.fairbid.mediation.MediationManager
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.ReflectionUtils
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import com.fyber.fairbid.InvocationSource
import com.fyber.fairbid.FairBidUncaughtExceptionHandler
import com.fyber.fairbid.ForegroundActivityCallback
import com.fyber.fairbid.PrivacyState

/**
 * FairBid SDK Class
 *
 *
 * This allows the integrator to explicitly define certain custom settings.
 * The usual flow of usage is
 *
 * ```java
 * FairBid.start(sessionKey, context); // Setup the default instance
 * ```
 */
class FairBid internal constructor(
    private val privacyState: PrivacyState, private val fairBidState: FairBidState, private val osUtils: OSUtils
) {

    companion object {
        const val SDK_VERSION = "3.68.1"
        /**
         * Created once, under the companion's lock, in configureForAppId; nothing in this class
         * resets it.
         */
        private var instance: FairBid? = null

        /**
         * One stop setup and launch for FairBid SDK.
         *
         * @param sessionKey A valid app id (= session_key)
         * @param context The context the SDK is started with
         */
        @JvmStatic
        fun start(sessionKey: String, context: Context) {
            // The session key only counts on the first call, because configureForAppId ignores it
            // once the instance exists.
            configureForAppId(sessionKey).start(context)
        }

        /**
         * Sets up a FairBid instance and returns it so that it can be started/customized.
         *
         * @param sessionKey A valid app id (= session_key)
         * @return FairBid instance which is guaranteed to be a singleton
         */
        @JvmStatic
        @NonNull
        @Synchronized
        fun configureForAppId(sessionKey: String): FairBid {
            // Only the first call writes the session key into privacy state. For example,
            // configureForAppId("A") followed by configureForAppId("B") returns the instance built
            // for "A" both times, and "B" is dropped. @Synchronized ensures two racing threads
            // still build just one instance.
            if (instance == null) {
                val privacyState = FairBidInternal.privacyState()
                privacyState.sessionKey = sessionKey
                val fairBidState = FairBidInternal.serviceLocator.fairBidState.value
                val osUtils = FairBidInternal.serviceLocator.osUtils.value
                instance = FairBid(privacyState, fairBidState, osUtils)
            }
            return instance!!
        }

        /**
         * Opens the Test Suite
         *
         * @param activity The Activity that will launch the Test Suite
         */
        @JvmStatic
        fun showTestSuite(activity: Activity) {
            FairBidInternal.serviceLocator.testSuiteUtils.value.openTestSuite(activity, InvocationSource.API)
        }

        /**
         * @return True if FairBid has been started, or is starting, for the current app session
         */
        @JvmStatic
        fun hasStarted(): Boolean =
            FairBidInternal.serviceLocator.fairBidState.value.isFairBidSdkStartedOrStarting()

        @JvmStatic
        fun assertStarted(): Boolean {
            // Warns with usage advice when the SDK is neither started nor starting. The return
            // value is the same started-or-starting check.
            if (!hasStarted()) {
                Logger.warn(
                    "FairBid needs to be started. Call " +
                            "FairBid.start('<publisher_id>', activity) from either the onCreate " +
                            "or onResume methods in your Activity."
                )
            }
            return hasStarted()
        }

        @JvmStatic
        @Nullable
        fun getSdkPluginVersion(): String? {
            // start treats a null or empty result as a missing plugin and only logs warnings; it
            // does not stop the start.
            return ReflectionUtils.getStaticFieldValue("com.fyber.fairbid.InjectionStatus", "pluginVersion") as String?
        }

        @JvmStatic
        @Nullable
        fun getAgpVersion(): String? {
            return ReflectionUtils.getStaticFieldValue("com.fyber.fairbid.InjectionStatus", "agpVersion") as String?
        }
    }

    /**
     * Held here until start hands them to the listener handler. The with... methods ignore calls
     * once the SDK has started.
     */
    private var listener: FairBidListener? = null
    private var mediationStartedListener: MediationStartedListener? = null

    /**
     * Starts the FairBid SDK with the given context.
     *
     * @param context The context the SDK is started with
     */
    @Synchronized
    fun start(context: Context) {
        // Returns silently when the state reports the SDK as disabled, which the failed checks
        // further down set through disableSDK.
        if (fairBidState.isFairBidDisabled()) {
            // FairBid disabled, ignoring
            return
        }

        // Only the first start does the full setup. Any other state falls to the else branch,
        // which just swaps in the new context.
        if (fairBidState.hasNeverBeenStarted()) {
            try {
                // The user agent string has gathered one line for each option set through the
                // chained setters before start.
                Logger.debug("Start options: ${privacyState.userAgent}")

                FairBidInternal.let { sdk ->
                    FairBidInternal.serviceLocator.let { services ->
                        (services.contextProvider() as ContextReference).updateContext(context)

                        // Registering the listeners first means they are already in the handler
                        // when the consent failure below is reported to it.
                        listener?.let {
                            services.listenerHandler.value.fairBidListener = it
                        }

                        mediationStartedListener?.let {
                            services.listenerHandler.value.listener = it
                        }

                        // return@let leaves only the inner lambda, so after disabling the SDK,
                        // start ends normally without throwing.
                        if (!fairBidState.canSDKBeStarted(context)) {
                            fairBidState.disableSDK()
                            return@let
                        }

                        val tcfConsentChecker = services.featureFlags.value
                        val hasTcfConsent = tcfConsentChecker.checkConsent(ConsentPurpose.FAIRBID)

                        // Without the required consent, the start is abandoned for this session:
                        // the error is logged, passed to the listener handler with its code, and
                        // the SDK is disabled so later start calls return early.
                        if (!hasTcfConsent) {
                            val missingTcfConsentError =
                                "FairBid not started! Consent for TCF Purpose 1 (store and/or access information on a device) is required. FairBid will not run for this app session - grant the consent and restart the app."
                            Logger.error(missingTcfConsentError)
                            services.listenerHandler.value.onMediationFailedToStart(
                                missingTcfConsentError, 707
                            )

                            fairBidState.disableSDK()
                            return@let
                        }

                        // track sdk starts count
                        val sdkStartCounters = services.installMetricsManager.value.storage
                        // Each counter defaults to 0, so the first start stores 1. The three keys
                        // are read and written separately, and apply writes them asynchronously.
                        val numSdkStarts = sdkStartCounters.preferences.getInt("num_sdk_starts", 0) + 1
                        sdkStartCounters.preferences.edit().putInt("num_sdk_starts", numSdkStarts).apply()
                        val numAppVersionStarts = sdkStartCounters.preferences.getInt("num_app_version_starts", 0) + 1
                        sdkStartCounters.preferences.edit().putInt("num_app_version_starts", numAppVersionStarts).apply()
                        val numSdkVersionStarts = sdkStartCounters.preferences.getInt("num_sdk_version_starts", 0) + 1
                        sdkStartCounters.preferences.edit().putInt("num_sdk_version_starts", numSdkVersionStarts).apply()

                        // Cookie syncing through CookieSyncManager is set up only on API levels
                        // below Lollipop.
                        if (osUtils.isSDKAPILowerThan(Build.VERSION_CODES.LOLLIPOP)) {
                            CookieSyncManager.createInstance(context)
                            with(CookieSyncManager.getInstance()) {
                                startSync()
                            }
                        }

                        Logger.init(context)

                        val reporter =
                            (sdk.mediationEventReporter() as MediationEventReporter).sdkStartReporter
                        reporter.sendSdkStartEvent()

                        val mediationManager = sdk.mediationManager() as MediationManager

                        mediationManager.start(context)

                        // The starting flag is set only after the mediation manager has started.
                        // An exception thrown before this point therefore reaches the catch block
                        // with no adapter pool attached.
                        fairBidState.setFairBidStarting()

                        // Crashes from here on are reported before the app's own handler sees them.
                        Thread.getDefaultUncaughtExceptionHandler().let {
                            if (it !is FairBidUncaughtExceptionHandler) {
                                Thread.setDefaultUncaughtExceptionHandler(FairBidUncaughtExceptionHandler(it))
                            }
                        }

                        // The muted value read here is whatever Settings.setMuted stored before
                        // start.
                        mediationManager.setMuted(privacyState.muted)

                        val testSuiteUtils = services.testSuiteUtils.value
                        val activityProvider = services.activityProvider()
                        val mediationConfig = sdk.mediationConfig()
                        // Registers a callback on the event bus, built from the activity provider,
                        // the test suite helpers and the mediation config.
                        EventBus.registerReceiver(1, ForegroundActivityCallback(
                            activityProvider as ContextReference,
                            testSuiteUtils,
                            mediationConfig
                        ))

                        Logger.debug("SDK has been started: " + "auto-requesting = " + privacyState.autoRequestingEnabled.get())

                        // TextUtils.isEmpty is true for both null and empty, so an unreadable
                        // plugin version only logs warnings.
                        if (TextUtils.isEmpty(getSdkPluginVersion())) {
                            Logger.warn("FairBid - You are missing the FairBid SDK Plugin in your integration.")
                            Logger.warn("FairBid - Please, follow the integration guide under " + "https://sdk-docs.example/android-sdk-integration")
                        }
                    }
                }
            } catch (e: RuntimeException) {
                with(e.message) {
                    Logger.error("FairBid encountered a runtime exception and is now disabled. Error: $this")
                }

                // The adapter pool goes into the crash report only when the failure came after the
                // starting flag was set; earlier failures report null. The exception is then
                // rethrown to the caller.
                val adapterPool: AdapterPool? = if (fairBidState.isFairBidSdkStartedOrStarting()) {
                    FairBidInternal.adapterPool()
                } else {
                    null
                }

                (FairBidInternal.serviceLocator.crashReporter.value as CrashReportHandler).reportException(
                    e, adapterPool, false, null
                )

                // Continue throwing exception.
                throw e
            }
        } else {
            // SDK already started; only the context is updated
            (FairBidInternal.serviceLocator.contextProvider() as ContextReference).updateContext(context)
        }
    }

    /**
     * Disables auto-requesting of ads.
     *
     * @return Self, for method chaining
     */
    @NonNull
    fun disableAutoRequesting(): FairBid {
        // Like the other setters, this changes state only before the SDK starts. Afterwards the
        // call is ignored but still returns this for chaining. Each call also appends a line to
        // the user agent, so calling it twice adds the line twice.
        if (!hasStarted()) {
            privacyState.autoRequestingEnabled.set(false)
            privacyState.userAgent = "${privacyState.userAgent}\n auto request: explicitly disabled"
        }

        return this
    }

    /**
     * Disables the use of the advertising ID.
     *
     * @return Self, for method chaining
     */
    @NonNull
    fun disableAdvertisingId(): FairBid {
        if (!hasStarted()) {
            privacyState.advertisingIdEnabled = false
            privacyState.userAgent = "${privacyState.userAgent}\n advertising ID: explicitly disabled"
        }

        return this
    }

    /**
     * Use when you know for sure whether the user is a child or not.
     *
     * @param userAChild Specifies whether the user is a child or not
     * @return Self, for method chaining
     */
    @NonNull
    fun setUserAChild(userAChild: Boolean): FairBid {
        if (!hasStarted()) {
            // Child status goes to the shared user object rather than to the privacy state.
            FairBidInternal.serviceLocator.user.value.isChild = userAChild
            privacyState.userAgent = "${privacyState.userAgent}\n user is a child: explicitly set as $userAChild"
        }
        return this
    }

    /**
     * Allow mediation SDK to log information.
     *
     * @return Self, for method chaining
     */
    @NonNull
    fun enableLogs(): FairBid {
        if (!hasStarted()) {
            // Turns logging on in two places, the Logger and DebugFlags; neither changes when this
            // is called after start.
            Logger.setDebugLogging(true)
            privacyState.userAgent = "${privacyState.userAgent}\n logs: explicitly enabled"
            DebugFlags.enabled = true
        }
        return this
    }

    /**
     * Use the global listener/callback for FairBid events. Check [FairBidListener] for
     * more information on how this works
     *
     * @param listener An Object which implements the [FairBidListener] interface
     * @return Self, for method chaining
     */
    @NonNull
    fun withFairBidListener(listener: FairBidListener): FairBid {
        if (!hasStarted()) {
            // The listener is only kept here, not registered. start passes it to the listener
            // handler, so a listener given after start is dropped.
            this.listener = listener
        }
        return this
    }

    @NonNull
    fun withMediationStartedListener(listener: MediationStartedListener): FairBid {
        if (!hasStarted()) {
            mediationStartedListener = listener
        }
        return this
    }

    /**
     * setMuted writes straight to privacy state, with no started check.
     */
    class Settings {
        companion object {
            @JvmStatic
            fun setMuted(muted: Boolean) {
                FairBidInternal.privacyState().muted = muted
            }
        }
    }
}
