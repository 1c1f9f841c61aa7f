/*
 * Reports SDK start and SDK start failure as analytics events. Each report fills build and plugin
 * fields on the caller's thread. It then moves to the IO executor to add system params, framework
 * info and, for the FAIRBID module, the adapter bundle. The event is sent through a
 * PausableExecutorTask wrapped in a RetryingTask, which is registered on a response handler's
 * callbacks before it runs. Start events share the single startEventResponseHandler, while each
 * failure event gets its own AdEventHandler.
 */
package com.fyber.fairbid

import com.fyber.FairBid
import com.fyber.fairbid.internal.Framework
import com.fyber.fairbid.internal.ServiceLocator
import com.fyber.fairbid.internal.Utils
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor

class SdkStartEventReporter(
    val module: ProductName,
    val eventFactory: AnalyticsEvent.Factory,
    ioExecutorService: ScheduledThreadPoolExecutor,
    val eventSender: EventSender,
    val startEventResponseHandler: StartEventResponseHandler,
    val systemParamsProvider: RequestParamsSource,
    val foregroundRunnableFactory: PausableExecutorTask.Dependencies,
    val dataHolder: AnalyticsDataHolder,
    val startOptions: SDKStartOptions
) {
    /**
     * Exposes the constructor's pool through the ScheduledExecutorService interface that the tasks
     * and retries use.
     */
    val ioExecutor: ScheduledExecutorService = ioExecutorService

    /**
     * Only the param filling runs synchronously. Enrichment and sending are queued on ioExecutor,
     * so the call returns Unit right away.
     */
    fun reportSdkStart() = eventFactory
        .create(EventType.SDK_START)
        .apply {
            params["fairbid_sdk_plugin_version"] = FairBid.getSdkPluginVersion()
            params["agp_version"] = FairBid.getAgpVersion()
            params["gradle_version"] = Utils.getGradleVersion()
            params["soomla_integrated"] = dataHolder.isSoomlaIntegrated()
            params["advertising_id_disabled"] = startOptions.isAdvertisingIdDisabled
        }.let { event ->
            ioExecutor.execute {
                enrichAndQueue(event, this)
            }
        }

    /**
     * Same fields as the start event, plus a status code and an optional error message added later
     * on the IO thread.
     */
    fun reportSdkStartFailure(statusCode: Int, errorMessage: String?) = eventFactory
        .create(EventType.SDK_START_FAIL)
        .apply {
            params["fairbid_sdk_plugin_version"] = FairBid.getSdkPluginVersion()
            params["agp_version"] = FairBid.getAgpVersion()
            params["gradle_version"] = Utils.getGradleVersion()
            params["soomla_integrated"] = dataHolder.isSoomlaIntegrated()
            params["advertising_id_disabled"] = startOptions.isAdvertisingIdDisabled
        }.let { event ->
            ioExecutor.execute {
                enrichAndQueueFailure(event, this, statusCode, errorMessage)
            }
        }

    companion object {

        private fun enrichAndQueue(
            event: AnalyticsEvent,
            parentLooper: SdkStartEventReporter
        ) {
            val parentRequestParams =
                parentLooper.systemParamsProvider.getSystemParams()
            // A null result leaves params unchanged. putAll overwrites matching keys, so a system
            // param named "agp_version" would replace the value set earlier.
            parentRequestParams?.let { event.params.putAll(it) }

            // Native integrations carry no framework info
            Framework.framework
                ?.takeUnless { it == "native" }
                ?.let { framework ->
                    val frameworkType = FrameworkInfo.Type.byName[framework]
                        ?: throw IllegalArgumentException(framework)
                    // A null framework or "native" skips this block. An unrecognised name throws
                    // IllegalArgumentException on the IO thread, so the event is never sent. A
                    // missing plugin version is stored as "unknown".
                    event.frameworkInfo = FrameworkInfo(
                        frameworkType,
                        Framework.frameworkVersion,
                        Framework.pluginVersion ?: "unknown"
                    )
                }

            // Only the FAIRBID module attaches the adapter bundle. Other modules send the event
            // without one.
            if(parentLooper.module  == ProductName.FAIRBID) {
                event.adapterBundle = ServiceLocator.mainModule.adapterBundleProvider.value.get()
            }

            val startEventResponseHandler = parentLooper.startEventResponseHandler

            // The task is added to the shared handler's callbacks before run(), so every start
            // report adds one more entry to that list.
            with(parentLooper.foregroundRunnableFactory) {
                PausableExecutorTask(
                    { sendStartEvent(parentLooper, event) },
                    activityProvider.get(),
                    executor
                )
            }.let { runnable ->
                RetryingTask(
                    runnable,
                    parentLooper.ioExecutor, {})
            }.also { retryingTask -> startEventResponseHandler.callbacks.add(retryingTask) }
            .run()
        }

        private fun enrichAndQueueFailure(
            event: AnalyticsEvent,
            parentLooper: SdkStartEventReporter,
            statusCode: Int,
            errorMessage: String?
        ) {
            val parentRequestParams =
                parentLooper.systemParamsProvider.getSystemParams()
            parentRequestParams?.let { event.params.putAll(it) }

            // Native integrations carry no framework info
            Framework.framework
                ?.takeUnless { it == "native" }
                ?.let { framework ->
                    val frameworkType = FrameworkInfo.Type.byName[framework]
                        ?: throw IllegalArgumentException(framework)
                    event.frameworkInfo = FrameworkInfo(
                        frameworkType,
                        Framework.frameworkVersion,
                        Framework.pluginVersion ?: "unknown"
                    )
                }

            // status_code is always set. error_message is added only when the message is non-null
            // and non-empty, so null or "" leaves the key out.
            event.params["status_code"] = statusCode
            if (errorMessage.isNullOrEmpty().not()) {
                event.params["error_message"] = errorMessage
            }

            if(parentLooper.module  == ProductName.FAIRBID) {
                event.adapterBundle = ServiceLocator.mainModule.adapterBundleProvider.value.get()
            }

            // The handler is keyed by this event's id, so the retrying task for a failure is never
            // added to the shared start handler.
            val responseHandler = AdEventHandler(event.eventId.value)
            with(parentLooper.foregroundRunnableFactory) {
                PausableExecutorTask(
                    { sendEventWithResponse(parentLooper, event, responseHandler) },
                    activityProvider.get(),
                    executor
                )
            }.let { runnable ->
                RetryingTask(runnable, parentLooper.ioExecutor, {})
            }.also { retryingTask ->
               responseHandler.callbacks.add(retryingTask)
            }.run()
        }

        /**
         * Sends through eventSender using the shared start handler.
         */
        private fun sendStartEvent(
            parentLooper: SdkStartEventReporter,
            event: AnalyticsEvent
        ) {
            parentLooper.eventSender
                .sendEvent(event, parentLooper.startEventResponseHandler)
        }

        /**
         * Same send as for start events, but with the per-event handler created for the failure.
         */
        private fun sendEventWithResponse(
            parentLooper: SdkStartEventReporter,
            event: AnalyticsEvent,
            responseHandler: AdEventHandler
        ) {
            parentLooper.eventSender
                .sendEvent(event, responseHandler)
        }
    }
}
