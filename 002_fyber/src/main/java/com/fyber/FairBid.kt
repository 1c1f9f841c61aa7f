package com.fyber

import android.app.Activity
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.webkit.CookieSyncManager
import com.fyber.fairbid.ActivityReadyCallback
import com.fyber.fairbid.DebugFlags
import com.fyber.fairbid.PrivacyConfig
import com.fyber.fairbid.ReflectionUtils
import com.fyber.fairbid.SdkLifecycleController
import com.fyber.fairbid.TestSuiteSource
import com.fyber.fairbid.ads.FairBidListener
import com.fyber.fairbid.ads.mediation.MediationStartedListener
import com.fyber.fairbid.internal.FairBidState
import com.fyber.fairbid.internal.LazyHolder
import com.fyber.fairbid.internal.LazyHolder.deviceInfo
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.sdk.testsuite.bus.EventBus

/**
 * Holds the shared privacy config, state and lifecycle controller. The configuration setters below
 * only take effect before the SDK is started or starting.
 */
class FairBid(
    val privacyConfig: PrivacyConfig,
    val fairBidState: FairBidState,
    val lifecycleController: SdkLifecycleController
) {

    /**
     * Starts the FairBid SDK.
     *
     * @param activity Context used to start the SDK.
     */
    @Synchronized
    fun start(activity: Context) {
        // Once the SDK is disabled, every later start call returns here and does nothing.
        if (fairBidState.isFairBidDisabled) {
            return
        }

        // Full startup runs only the first time. Later calls only record the newest activity.
        if (fairBidState.hasNeverBeenStarted()) {
            try {
                Logger.debug("Start options: ${privacyConfig.dataString}")

                // The activity is stored before the startability check, so it is kept even if the
                // SDK ends up disabled.
                deviceInfo.contextReference.also {
                    it.storeStartingActivity(activity)
                }

                // Failing this check disables the SDK, so every later start returns at the first
                // check.
                if (!fairBidState.canSDKBeStarted(activity)) {
                    fairBidState.disableSDK()
                    return
                }

                // prepare, register and complete run in this order, before any of the services
                // below start.
                val registryInitializer = deviceInfo.adapterRegistry.initializer
                registryInitializer.prepare()
                registryInitializer.register()
                registryInitializer.complete()

                // Below API 21 the cookie sync manager has to be created before syncing can start.
                // Newer API levels skip this.
                if (Build.VERSION.SDK_INT < 21) {
                    CookieSyncManager.createInstance(activity)
                    CookieSyncManager.getInstance().startSync()
                }

                Logger.init(activity)

                deviceInfo.sdkServices.startupTask.run()

                val sdkStarter = LazyHolder.sdkStarter
                sdkStarter.init(activity)

                // From here on hasStarted() is true. The setters become no-ops, and a failure
                // passes the adapter pool to the crash handler.
                fairBidState.setFairBidStarting()
                sdkStarter.setMuted(privacyConfig.muted)

                val testSuiteController = deviceInfo.testSuiteController
                val contextReference = deviceInfo.contextReference
                val mediationConfig = deviceInfo.mediationConfig
                EventBus.registerReceiver(
                    1,
                    ActivityReadyCallback(contextReference, testSuiteController, mediationConfig)
                )

                Logger.debug("SDK has been started: auto-requesting = ${privacyConfig.advertisingIdCheck.get()}")

                // A null or empty plugin version only logs warnings. Startup still completes.
                if (TextUtils.isEmpty(getSdkPluginVersion())) {
                    Logger.warn("FairBid - You are missing the FairBid SDK Plugin in your integration.")
                    Logger.warn("FairBid - Please, follow the integration guide under https://developer.ads-docs.example/hc/en-us/articles/360010079657-Android-SDK-Integration")
                }
            } catch (runtimeException: RuntimeException) {
                Logger.error(
                    java.lang.String.format(
                        "FairBid encountered a runtime exception and is now disabled. Error: %s",
                        runtimeException.message
                    )
                )
                // The pool is passed only if the failure came after the state was set to starting.
                // Earlier failures pass null.
                val pool = if (fairBidState.isFairBidSdkStartedOrStarting) deviceInfo.adapterPool else null
                deviceInfo.crashHandler.onCrashed(runtimeException, pool)
                // Rethrown after reporting, so the caller still sees the exception.
                throw runtimeException
            }
        } else {
            // The SDK is already started or starting, so only the stored activity is updated.
            deviceInfo.contextReference.also {
                it.storeStartingActivity(activity)
            }
        }
    }

    /** Disables automatic ad requesting when the SDK starts. */
    fun disableAutoRequesting(): FairBid = also {
        // Like the setters below, this is ignored once the SDK is started or starting. The note
        // appended to dataString is what start() logs.
        if (!hasStarted()) {
            privacyConfig.dataString += "\n auto request: explicitly disabled"
            privacyConfig.advertisingIdCheck.set(false)
        }
    }

    /** Disables FairBid's use of the advertising ID. */
    fun disableAdvertisingId(): FairBid = also {
        if (!hasStarted()) {
            privacyConfig.dataString += "\n advertising ID: explicitly disabled"
            privacyConfig.advertisingIdEnabled = false
        }
    }

    /**
     * Informs the SDK whether the user is a child.
     * @param userIsChild Set to `true` if the user is a child.
     */
    fun setUserAChild(userIsChild: Boolean): FairBid = also {
        if (!hasStarted()) {
            privacyConfig.dataString += "\n user is a child: explicitly set as $userIsChild"
            deviceInfo.privacyStore.setChild(userIsChild)
        }
    }

    /**
     * Enable FairBid logging.
     */
    fun enableLogs(): FairBid = also {
        if (!hasStarted()) {
            privacyConfig.dataString += "\n logs: explicitly enabled"
            Logger.setDebugLogging(true)
            DebugFlags.isNetworkingLogEnabled = true
        }
    }

    /**
     * A listener passed after start is dropped, and the same instance is returned.
     */
    fun withFairBidListener(listener: FairBidListener): FairBid = also {
        if (!hasStarted()) {
            deviceInfo.fairBidCallback.setFairBidListener(listener)
        }
    }

    fun withMediationStartedListener(listener: MediationStartedListener): FairBid = also {
        if (!hasStarted()) {
            deviceInfo.fairBidCallback.setListener(listener)
        }
    }

    object Settings {

        @JvmStatic
        fun setMuted(mute: Boolean) {
            // There is no started check here. start() hands the value current at that moment to
            // the SDK starter.
            deviceInfo.privacyConfig.muted = mute
        }
    }

    companion object {
        const val SDK_VERSION: String = "3.54.0"

        @JvmField
        var instance: FairBid? = null

        /**
         * Static factory function for FairBid configuration.
         *
         * @param appId Your FairBid App ID.
         *
         * Multiple calls will only take in account the first one.
         */
        @JvmStatic
        @Synchronized
        fun configureForAppId(appId: String): FairBid {
            // Only the first call creates the instance and stores its app ID. Later app IDs are
            // ignored.
            if (instance == null) {
                val deviceInfo = deviceInfo.apply {
                    privacyConfig.apply {
                        this.appId = appId
                    }
                }
                instance = FairBid(
                    privacyConfig = deviceInfo.privacyConfig,
                    fairBidState = deviceInfo.fairBidState,
                    lifecycleController = deviceInfo.sdkLifecycleController
                )
            }
            // Never null here: this function holds the lock, and the block above assigned the
            // instance if it was missing.
            return instance!!
        }

        /**
         * Utility function to configure and start the SDK.
         *
         * @param appId Your FairBid App ID.
         * @param activity Context used to start the SDK.
         */
        @JvmStatic
        fun start(appId: String, activity: Context) = configureForAppId(appId).start(activity)

        /**
         * Opens the test suite.
         *
         * @param callingActivity Parent activity.
         */
        @JvmStatic
        fun showTestSuite(callingActivity: Activity) =
            deviceInfo.testSuiteController.openTestSuite(callingActivity, TestSuiteSource.API)
        /**
         * Check whether the SDK is started or starting.
         */
        @JvmStatic
        fun hasStarted(): Boolean = deviceInfo.fairBidState.isFairBidSdkStartedOrStarting

        /**
         * Checks if FairBid SDK was started. If not, shows a warning.
         *
         * @return `true` if FairBid SDK was started.
         */
        @JvmStatic
        fun assertStarted(): Boolean {
            // This only logs a warning. The caller decides what to do with the result.
            if (!hasStarted()) {
                Logger.warn("FairBid needs to be started. Call FairBid.start('<publisher_id>', activity) from either the onCreate or onResume methods in your Activity.")
            }
            return hasStarted()
        }

        /**
         * Get SDK plugin version.
         *
         * @return The SDK plugin version or `null` if it is not available.
         */
        @JvmStatic
        fun getSdkPluginVersion(): String? =
            ReflectionUtils.getStaticFieldValue("com.fyber.fairbid.InjectionStatus", "pluginVersion") as String?

        /**
         * Get AGP version.
         *
         * @return The AGP version or `null` if it is not available.
         */
        @JvmStatic
        fun getAgpVersion(): String? =
            ReflectionUtils.getStaticFieldValue("com.fyber.fairbid.InjectionStatus", "agpVersion") as String?
    }
}
