/*
 * Handles the outcome of the mediate endpoint request, and only the first config to arrive changes
 * SDK state. On success it caches the raw response, applies the parsed config through the manager,
 * marks the SDK started, and then either reports a failure to start or waits for adapters. On
 * failure it falls back to a previously cached config string, and if there is none, it reports the
 * server's error at most once. Every success, even one that arrives after a config is already
 * loaded, also schedules the active user report.
 */
package com.fyber.fairbid.mediation.config

import com.fyber.fairbid.DauReportTask
import com.fyber.fairbid.SdkEventCode
import com.fyber.fairbid.common.concurrency.addDoneListener
import com.fyber.fairbid.dispatch
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.sdk.placements.ConfigParser
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

class MediateEndpointResponseHandler(
    val manager: MediationConfigLoader
) : MediateEndpointRequester.ResponseCallback {

    /**
     * Guards the failure report in onFailure, so the listener callback and its analytics event
     * fire at most once per handler, even across repeated or concurrent failures; the error branch
     * in onSuccess does not use it.
     */
    val errorReported = AtomicBoolean(false)

    override fun onSuccess(response: JSONObject) {
        val fullConfig = ConfigParser.parseFullConfig(response)

        // A later success after the config is loaded skips all of this and only triggers the
        // active user report below.
        if (!manager.mediationConfig.isLoaded()) {
            // Stores the raw response, not the parsed config, before anything is applied.
            manager.contextStore.save(response)

            manager.applyMediationConfig(fullConfig)
            Logger.info("MediateEndpointHandler - Mediation Config has been loaded from network.")

            // Runs before the error check, so the SDK counts as started even when the config
            // carries an error configuration.
            manager.sdkState.setFairBidStarted()

            val errorConfiguration = fullConfig.errorConfiguration
            if (errorConfiguration != null) {
                manager.fairBidListenerHandler.onMediationFailedToStart(
                    errorConfiguration.errorMessage,
                    errorConfiguration.errorCode
                )

                val analyticsReporter = manager.analyticsReporter
                val event = analyticsReporter.eventFactory.createEvent(SdkEventCode.MEDIATION_FAILED_TO_START)
                event.data.put("error_message", errorConfiguration.errorMessage)
                event.data.put("error_code", errorConfiguration.errorCode.toString())
                dispatch(analyticsReporter.eventSender, event, "event", event, false)
            } else {
                // false here and true in the cache path reach the mediation start analytics report
                // as reportStart.
                manager.waitForAdapters(false)
                manager.fairBidListenerHandler.onMediationStarted()
            }
        }

        // Runs the active user report once the tracked config has finished loading
        val activeUserReporter = manager.activeUserReporter
        val loadedFuture = activeUserReporter.loadable.loadedFuture
        val executor = activeUserReporter.executor
        val codeBlock = DauReportTask(activeUserReporter)
        // If the future is already done, the task runs on the calling thread; otherwise it runs on
        // the reporter's executor when the future completes.
        if (loadedFuture.isDone) {
            codeBlock.invoke()
        } else {
            addDoneListener(loadedFuture, executor, codeBlock)
        }
    }

    override fun onFailure(response: JSONObject?) {
        // Does nothing once a config is loaded, so a failure after a network or cache load cannot
        // undo it.
        if (!manager.mediationConfig.isLoaded()) {
            // Fall back to the last config stored from a successful network load
            val cachedConfig = manager.contextStore.preferences.getString("config.cache", "")
            val config = if (cachedConfig != null) {
                // A cached string that isn't valid JSON is logged and treated like having no
                // cache, which leads to the error report path.
                try {
                    JSONObject(cachedConfig).also {
                        Logger.info("MediationCacheStore - Mediation Config has been loaded from cache.")
                    }
                } catch (e: JSONException) {
                    Logger.trace("MediationCacheStore - JSON Error!", e)
                    null
                }
            } else {
                null
            }
            if (config != null) {
                val fullConfig = ConfigParser.parseFullConfig(config)
                manager.applyMediationConfig(fullConfig)
                manager.sdkState.setFairBidStarted()

                // true marks this start as coming from the cache path in the mediation start
                // report.
                manager.waitForAdapters(true)
                manager.fairBidListenerHandler.onMediationStarted()
            } else if (response != null) {
                // Both fields become null when they are missing; an error_code equal to
                // Int.MIN_VALUE is treated as missing. For example, a body with only error_code
                // 500 reports nothing.
                val errorMessage = response.optString("error_message", "").takeIf { it.isNotEmpty() }
                val errorCode = response.optInt("error_code", Int.MIN_VALUE).takeIf {
                    it != Int.MIN_VALUE
                }

                // compareAndSet is checked last, so the flag is used up only when a report is
                // actually sent.
                if (errorMessage != null && errorCode != null && errorReported.compareAndSet(false, true)) {
                    manager.fairBidListenerHandler.onMediationFailedToStart(
                        errorMessage,
                        errorCode
                    )

                    val analyticsReporter = manager.analyticsReporter
                    val event = analyticsReporter.eventFactory.createEvent(SdkEventCode.MEDIATION_FAILED_TO_START)
                    event.data.put("error_message", errorMessage)
                    event.data.put("error_code", errorCode.toString())
                    dispatch(analyticsReporter.eventSender, event, "event", event, false)
                }
            }
        }
    }
}
