/*
 * Handles the outcome of the mediation config request for the SDK initializer. On success, a
 * config that is not loaded yet is cached and applied. Listeners then hear of a start or a failed
 * start, depending on whether the response holds an error configuration. On failure, the handler
 * falls back to the config cached in shared preferences. If no usable cache exists, it reports a
 * failed start at most once, and only when the error response holds both a message and a code.
 * Both paths check isLoaded first, so a config is never applied twice.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

internal class MediationConfigResponseHandler(
    private val mediationController: SdkInitializer
) : MediateResponseCallback {

    /**
     * Guards the failed-to-start report, so repeated network failures with no cache notify
     * listeners only once.
     */
    private val hasReportedError = AtomicBoolean(false)

    override fun onSuccess(response: JSONObject) {
        val sdkResponse = SdkResponseParser.parseSdkResponse(response)

        // A success that arrives after a config was already applied only reschedules the
        // active-user report.
        if (!mediationController.mediationConfig.isLoaded) {
            // Save config to cache
            mediationController.mediationCacheStore.storeConfig(response)
            SdkInitializer.applyConfiguration(mediationController, sdkResponse)
            Logger.info("MediateEndpointHandler - Mediation Config has been loaded from network.")

            // The SDK counts as started even when the server returns an error configuration. In
            // that case listeners get a failure instead of onMediationStarted.
            mediationController.sdkState.setFairBidStarted()
            val errorConfiguration = sdkResponse.errorConfiguration
            if (errorConfiguration != null) {
                mediationController.fairBidListenerHandler.onMediationFailedToStart(
                    errorConfiguration.errorMessage, errorConfiguration.errorCode
                )
                mediationController.analyticsReporter.reportMediationFailedToStart(
                    errorConfiguration.errorCode, errorConfiguration.errorMessage
                )
            } else {
                // The flag is false here and true on the cache path in onFailure.
                mediationController.requestDiagnosticAds(false)
                mediationController.fairBidListenerHandler
                    .onMediationStarted()
            }
        }

        mediationController.activeUserReporter.scheduleReport()
    }

    override fun onFailure(errorResponse: JSONObject?) {
        // Fall back to the cached configuration if none is loaded yet
        if (!mediationController.mediationConfig.isLoaded) {
            val cachedString = mediationController.mediationCacheStore.sharedPreferences
                .getString("config.cache", "")
            val cached: JSONObject? = if (cachedString != null) {
                try {
                    JSONObject(cachedString).also {
                        Logger.info("MediationCacheStore - Mediation Config has been loaded from cache.")
                    }
                } catch (e: JSONException) {
                    // A parse error is logged and treated like a missing cache entry, so the flow
                    // goes on to the error report.
                    Logger.trace("MediationCacheStore - JSON Error!", e)
                    null
                }
            } else {
                null
            }

            if (cached != null) {
                val cachedSdkResponse = SdkResponseParser.parseSdkResponse(cached)

                SdkInitializer.applyConfiguration(mediationController, cachedSdkResponse)

                // we have a config, so fairbid has started
                mediationController.sdkState.setFairBidStarted()
                mediationController.requestDiagnosticAds(true)
                mediationController.fairBidListenerHandler.onMediationStarted()
            } else if (errorResponse != null) {
                // only set error if there is no cached response
                val errorMessage = errorResponse
                    .optString("error_message", "")
                    .let {
                        if (it.isEmpty()) null else it
                    }
                val errorCode = errorResponse
                    .optInt("error_code", Int.MIN_VALUE)
                    .let {
                        if (it == Int.MIN_VALUE) null else it
                    }

                // Both fields must be present, and only the first such error is reported. For
                // example, a response with error_code 500 but no error_message notifies nobody.
                if (errorMessage != null && errorCode != null && hasReportedError.compareAndSet(false, true)) {
                    mediationController.fairBidListenerHandler
                        .onMediationFailedToStart(errorMessage, errorCode)
                    mediationController.analyticsReporter
                        .reportMediationFailedToStart(errorCode, errorMessage)
                }
            }
        }
    }
}
