/*
 * Builds an uncaught-exception analytics event from the crash, the running SDK, privacy settings,
 * ODT state and app parameters, then delivers it. The nullable properties are assigned from
 * outside and read only when reportException runs, and either requestParamsProvider or
 * offerWallParamsProvider must be set or it throws. When neither SDK has started, the event is
 * only submitted through crashReportUtils and the post-report runnable runs at once. Otherwise
 * sending runs on a per-report single-thread scheduled executor, possibly after adapter start
 * results and mediation config readiness add the networks list, and CrashReportCompletionCallback
 * handles completion.
 */
package com.fyber.fairbid

import com.fyber.FairBid
import com.fyber.fairbid.ads.OfferWall
import com.fyber.fairbid.ads.OfferWallStartOptions
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.internal.Framework
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.sdk.mediation.data.AdapterStatusRepository
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

internal class CrashReportHandler(
    private val crashEventFactoryProvider: CrashEventFactoryProvider,
    private val eventSender: EventSender,
    private val dataHolder: DataHolder,
    internal val crashReportUtils: CrashReportUtils,
    private val odtHandler: OdtIdRequester
) : CrashEventReporter {
    var sdkInfoProvider: InstallMetricsManager? = null

    var advertisingIdState: PrivacyState? = null

    var offerWallStartOptions: OfferWallStartOptions? = null

    var requestParamsProvider: RequestParamsProvider? = null

    var offerWallParamsProvider: OfferWallParamsBuilder? = null

    override fun reportException(
        exception: Throwable,
        adapterPool: AdapterPool?,
        wrappedRunnable: Boolean,
        postReportRunnable: Runnable?
    ) {
        // A missing "should_report" preference counts as true, so only an explicit false stops the
        // report.
        if (!crashReportUtils.preferences.getBoolean("should_report", true)) {
            Logger.debug("Reporting 2999 event is not allowed; skipping…")
            return
        }

        // The var properties are copied into locals so Kotlin can smart-cast them in the checks
        // below.
        val fairBidParamsProvider = requestParamsProvider
        val offerWallProvider = offerWallParamsProvider

        // decide SDK type
        val sdk = when {
            // FairBid wins when both providers are set, so both non-null gives AdSdk.FAIRBID.
            fairBidParamsProvider != null -> AdSdk.FAIRBID
            offerWallProvider != null -> AdSdk.OFFERWALL
            else -> throw IllegalArgumentException(
                "This should never happen™. Either FairBid or Offer Wall has to be running at this point."
            )
        }

        // Inside with, context, dataHolder and the other arguments resolve to the provider's
        // members, and a new factory is built for every report.
        val event = with(crashEventFactoryProvider) {
            AdEventFactory(
                context,
                sdk,
                dataHolder,
                clockHelper,
                fairBidTrackingIDsUtils,
                offerWallTrackingIDsUtils,
                userSessionManager,
                backgroundSignal
            ).create(AnalyticsEventType.UNCAUGHT_EXCEPTION)
        }

        event.params["fairbid_sdk_plugin_version"] = FairBid.getSdkPluginVersion()
        event.params["agp_version"] = FairBid.getAgpVersion()
        event.params["gradle_version"] = Utils.getGradleVersion()

        SoomlaUtils.addSoomlaFlag(event, dataHolder)

        // add privacy details (advertising ID enabled or disabled)
        val privacyState = advertisingIdState
        val startOptions = offerWallStartOptions
        // The privacy state takes priority over the offer wall options, so advertisingIdEnabled =
        // false gives true; with neither set the value is stored as null.
        event.params["advertising_id_disabled"] = when {
            privacyState != null -> !privacyState.advertisingIdEnabled
            startOptions != null -> startOptions.isAdvertisingIdDisabled
            else -> null
        }

        // add exception details
        event.params["exception_name"] = exception.javaClass.name
        // localizedMessage can be null and is stored as it is.
        event.params["exception_reason"] = exception.localizedMessage
        // The full stack trace is captured as text by printing it into an in-memory writer.
        StringWriter().also { stringWriter ->
            exception.printStackTrace(PrintWriter(stringWriter))
            event.params["exception_stack_trace"] = stringWriter.buffer.toString()
        }
        event.params["wrapped_runnable"] = wrappedRunnable
        // filled in once the adapters have started
        event.params["networks"] = null

        // add data that will help debug ODT problems in the case of a crash
        event.params["one_dtid_retrieved"] = PmnDelegateProvider.delegate.getOneDtid().isNotEmpty()
        // An odtRequestTime of -1 is read as no ODT request having been made.
        event.params["one_dtid_requested"] = odtHandler.odtRequestTime.get() != -1L

        // gather the app params of both SDKs
        val fairBidProvider = requestParamsProvider
        val offerWallParamsSource = offerWallParamsProvider
        // The offer wall "app_id" is renamed so it cannot clash with FairBid's: {"app_id": "x"}
        // becomes {"app_id_ofw": "x"}. Without an offer wall provider the key is still present,
        // with null.
        val offerWallParams: Map<String, Any?> = if (offerWallParamsSource != null) {
            offerWallParamsSource.params.mapKeys { (key, _) -> if (key == "app_id") "app_id_ofw" else key }
        } else {
            mapOf("app_id_ofw" to null)
        }
        val appParams = offerWallParams.toMutableMap()
        if (fairBidProvider != null) {
            // FairBid parameters are added last, so on any other shared key they overwrite the
            // offer wall value.
            appParams.putAll(fairBidProvider.params)
        } else {
            appParams["app_id"] = null
        }
        event.params.putAll(appParams)

        sdkInfoProvider?.let {
            event.installMetrics = it.metrics
        }

        val framework = Framework.framework
        // Only non-native frameworks are recorded. A name missing from PluginFramework.byName
        // throws IllegalArgumentException carrying that name, and a null plugin version becomes
        // "unknown".
        if (framework != null && framework != "native") {
            val frameworkName = PluginFramework.byName[framework] ?: throw IllegalArgumentException(framework)
            event.frameworkInfo = FrameworkInfo(
                frameworkName,
                Framework.frameworkVersion,
                Framework.pluginVersion ?: "unknown"
            )
        }

        // With neither SDK started, eventSender is never used: the event is only submitted, and
        // postReportRunnable runs on the calling thread.
        if (!FairBid.hasStarted() && !OfferWall.isStarted()) {
            crashReportUtils.submit(event)
            postReportRunnable?.run()
        } else {
            val callbacks = EventCallbacks(event.eventType.id)
            val sendRunnable = Runnable { sendReport(this, event, callbacks) }
            val executorService = Executors.newSingleThreadScheduledExecutor()
            val sendTask = DelayedEventTask(sendRunnable, executorService) {}
            // Both listeners are tied to the event's header id, so the send task and the
            // completion callback react to the same delivery.
            callbacks.listeners.add(sendTask)
            callbacks.listeners.add(CrashReportCompletionCallback(this, postReportRunnable, executorService))

            // wait for the adapters to start to add the "networks" data to the report
            val startFuture = adapterPool?.startFuture
            // Without an adapter pool or start future, the send is scheduled immediately and
            // "networks" stays null.
            if (startFuture != null) {
                startFuture.addListener(
                    { result, _ -> addNetworksWhenReady(executorService, event, sendTask, result) },
                    executorService
                )
            } else {
                // Scheduling locks on sendTask, the same lock addNetworks uses.
                synchronized(sendTask) {
                    sendTask.schedule(0, TimeUnit.SECONDS)
                }
            }
        }
    }

    /**
     * Runs on the report's executor after adapters start, then waits again for the mediation
     * config to be ready before adding networks.
     */
    private fun addNetworksWhenReady(
        executorService: ScheduledExecutorService,
        event: AnalyticsEvent,
        sendTask: DelayedEventTask,
        startResults: List<*>?
    ) {
        val config = FairBidInternal.instance.mediationAnalyzer()
        config.ready.addListener({ _, _ -> addNetworks(startResults, config, event, sendTask) }, executorService)
    }

    private fun addNetworks(
        startResults: List<*>?,
        config: AdapterStatusRepository,
        event: AnalyticsEvent,
        sendTask: DelayedEventTask
    ) {
        @Suppress("UNCHECKED_CAST")
        val networkInfos = NetworkAdapterInfos.toAdapterInfos(startResults as List<NetworkAdapter>?, config, true)
        // With no network infos, "networks" keeps the null set earlier, and the send is scheduled
        // either way.
        if (networkInfos.isNotEmpty()) {
            event.params["networks"] = networkInfos.map { (it as AdapterInfoWithStartState).toMap() }
        }
        synchronized(sendTask) {
            sendTask.schedule(0, TimeUnit.SECONDS)
        }
    }

    companion object {
        @JvmStatic
        private fun sendReport(outer: CrashReportHandler, event: AnalyticsEvent, callbacks: EventCallbacks) {
            outer.crashReportUtils.submit(event)
            outer.eventSender.send(event, callbacks)
        }
    }
}
