/*
 * Builds and dispatches the analytics events that report whether SDK start succeeded or failed.
 * Each public method first fills an event on the caller's thread with build-tool versions,
 * data-holder info and the advertising-id option. It then moves to ioExecutorService, where system
 * parameters, framework details and, for the FAIRBID module, install metrics are added. The
 * finished event is wrapped in an ExecutorRunnable that follows the foreground settings, and then
 * in a RunnableTask bound to the IO executor. The success path registers that task with the shared
 * StartEventResponseHandler, while the failure path builds a new EventDispatch for every event.
 */
package com.fyber.fairbid

import android.text.TextUtils
import com.fyber.FairBid
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.internal.Framework
import com.fyber.fairbid.internal.Utils
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class SdkStartEventTracker(
        private val module: AdSdk,
        private val eventFactory: AdEventFactory,
        private val ioExecutorService: ScheduledThreadPoolExecutor,
        private val eventSender: EventSender,
        private val startEventResponseHandler: StartEventResponseHandler,
        private val systemParamsProvider: ParamsProvider,
        private val foregroundRunnableFactory: ForegroundRunnableFactory,
        private val dataHolder: DataHolder,
        private val startOptions: StartOptions
) {

    /**
     * Fields that need no background work are read here, at call time; the rest of the preparation
     * runs in prepareAndSend on the IO executor.
     */
    fun sendSdkStartEvent() {
        val analyticsEvent = eventFactory.createEvent(AnalyticsEventType.SDK_START).apply {
            this.data["fairbid_sdk_plugin_version"] = FairBid.getSdkPluginVersion()
            this.data["agp_version"] = FairBid.getAgpVersion()
            this.data["gradle_version"] = Utils.getGradleVersion()

            SoomlaUtils.addSoomlaFlag(this, dataHolder)

            this.data["advertising_id_disabled"] = startOptions.isAdvertisingIdDisabled
        }
        ioExecutorService.execute { prepareAndSend(analyticsEvent, this) }
    }

    /**
     * Enriched the same way as sendSdkStartEvent; statusCode and errorMessage are captured by the
     * background task and only added to the event there.
     */
    fun sendSdkStartFailEvent(statusCode: Int, errorMessage: String?) {
        val analyticsEvent = eventFactory.createEvent(AnalyticsEventType.SDK_START_FAIL).apply {
            this.data["fairbid_sdk_plugin_version"] = FairBid.getSdkPluginVersion()
            this.data["agp_version"] = FairBid.getAgpVersion()
            this.data["gradle_version"] = Utils.getGradleVersion()

            SoomlaUtils.addSoomlaFlag(this, dataHolder)

            this.data["advertising_id_disabled"] = startOptions.isAdvertisingIdDisabled
        }
        ioExecutorService.execute { prepareAndSendFailure(analyticsEvent, this, statusCode, errorMessage) }
    }

    private fun prepareAndSend(analyticsEvent: AnalyticsEvent, eventTracker: SdkStartEventTracker) {
        // Add SystemParams
        val systemParams: Map<String, Any?>? = eventTracker.systemParamsProvider.params
        // When the provider returns null, the event goes out without system parameters instead of
        // failing.
        if (systemParams != null) {
            analyticsEvent.data.putAll(systemParams)
        }

        val framework: String? = Framework.framework
        // Framework info is attached only for a non-native framework; a name missing from
        // FrameworkRegistry.byName throws IllegalArgumentException carrying that name on the
        // executor thread, so the event is never sent.
        if (framework != null && framework != "native") {
            val frameworkRegistry: FrameworkRegistry =
                FrameworkRegistry.byName[framework] ?: throw IllegalArgumentException(framework)
            val frameworkVersion: String? = Framework.frameworkVersion
            var pluginVersion: String? = Framework.pluginVersion
            // A missing plugin version is reported as "unknown", while a null frameworkVersion is
            // passed through as null.
            if (pluginVersion == null) {
                pluginVersion = "unknown"
            }
            analyticsEvent.frameworkInfo = FrameworkInfo(frameworkRegistry, frameworkVersion, pluginVersion)
        }

        // Install metrics are read from the shared analytics registry only when this tracker
        // belongs to the FAIRBID module.
        if (eventTracker.module === AdSdk.FAIRBID) {
            analyticsEvent.installMetrics = FairBidInternal.analyticsRegistry.installMetricsManager.metrics
        }

        val runnableTask: ExecutorRunnable = ExecutorRunnable(
            { sendEvent(eventTracker, analyticsEvent) },
            eventTracker.foregroundRunnableFactory.foregroundState,
            eventTracker.ioExecutorService)

        val runnableTask1: RunnableTask = RunnableTask(runnableTask, eventTracker.ioExecutorService) {}
        // The task is queued on the same StartEventResponseHandler that sendEvent later hands to
        // eventSender, so both sides share one callback list.
        eventTracker.startEventResponseHandler.callbacks.add(runnableTask1)
        // await is called with a zero timeout while holding the task's own monitor.
        synchronized(runnableTask1) {
            runnableTask1.schedule(0L, TimeUnit.SECONDS)
        }
    }

    private fun prepareAndSendFailure(analyticsEvent: AnalyticsEvent,
                                      eventTracker: SdkStartEventTracker,
                                      statusCode: Int,
                                      errorMessage: String?) {
        // Add SystemParams
        val systemParams: Map<String, Any?>? = eventTracker.systemParamsProvider.params
        if (systemParams != null) {
            analyticsEvent.data.putAll(systemParams)
        }

        val framework: String? = Framework.framework
        if (framework != null && framework != "native") {
            val frameworkRegistry: FrameworkRegistry =
                FrameworkRegistry.byName[framework] ?: throw IllegalArgumentException(framework)
            val frameworkVersion: String? = Framework.frameworkVersion
            var pluginVersion: String? = Framework.pluginVersion
            if (pluginVersion == null) {
                pluginVersion = "unknown"
            }
            analyticsEvent.frameworkInfo = FrameworkInfo(frameworkRegistry, frameworkVersion, pluginVersion)
        }

        // status_code is always set; error_message is added only when the message is non-null and
        // non-empty, so null or "" leaves the key absent.
        analyticsEvent.data["status_code"] = statusCode
        if (!TextUtils.isEmpty(errorMessage)) {
            analyticsEvent.data["error_message"] = errorMessage
        }

        if (eventTracker.module === AdSdk.FAIRBID) {
            analyticsEvent.installMetrics = FairBidInternal.analyticsRegistry.installMetricsManager.metrics
        }

        // Each failure event gets its own response handler, created for its event id; this same
        // handler is passed to eventSender in sendEventWithResponse.
        val callbackQueue: EventDispatch = EventDispatch(analyticsEvent.eventType.id)

        val runnableTask: ExecutorRunnable = ExecutorRunnable(
            { sendEventWithResponse(eventTracker, analyticsEvent, callbackQueue) },
            eventTracker.foregroundRunnableFactory.foregroundState,
            eventTracker.ioExecutorService)

        val runnableTask1: RunnableTask = RunnableTask(runnableTask, eventTracker.ioExecutorService) {}
        callbackQueue.callbacks.add(runnableTask1)
        synchronized(runnableTask1) {
            runnableTask1.schedule(0L, TimeUnit.SECONDS)
        }
    }

    /**
     * Success events report back through the shared startEventResponseHandler.
     */
    private fun sendEvent(eventTracker: SdkStartEventTracker, analyticsEvent: AnalyticsEvent) {
        eventTracker.eventSender.send(analyticsEvent, eventTracker.startEventResponseHandler)
    }

    /**
     * Failure events report back through the per-event queue created in prepareAndSendFailure.
     */
    private fun sendEventWithResponse(eventTracker: SdkStartEventTracker, analyticsEvent: AnalyticsEvent, callbackQueue: EventDispatch) {
        eventTracker.eventSender.send(analyticsEvent, callbackQueue)
    }
}
