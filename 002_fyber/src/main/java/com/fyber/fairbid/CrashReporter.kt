/*
 * Builds an uncaught-exception analytics event for whichever product has a session set, FairBid
 * checked before Offer Wall, and then stores or sends it. The setters hold optional context
 * (adapter bundle, start options, session params) that reportException reads while filling the
 * event's extra data. When neither product has started, the event is only persisted. Otherwise a
 * RetryingTask on a fresh single-thread scheduled executor sends it, first waiting for the adapter
 * pool's network list when a pool is given. StartCallback clears the persisted copy on success,
 * and sendCrashReport persists before every send, so a copy stays stored until a success clears
 * it.
 */
package com.fyber.fairbid

import com.fyber.FairBid
import com.fyber.fairbid.ads.OfferWall
import com.fyber.fairbid.ads.OfferWallStartOptions
import com.fyber.fairbid.internal.DeviceInfo
import com.fyber.fairbid.internal.Framework
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.adapter.AdapterPool
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

class CrashReporter(
    @JvmField val crashEventFactoryProvider: SessionComponents,
    @JvmField val eventSender: EventSender,
    @JvmField val dataHolder: AnalyticsDataHolder,
    @JvmField val crashReportUtils: CrashReportUtils,
    @JvmField val odtHandler: OdtAnalyticsTracker
) : CrashEventReporter {

    /**
     * Each of these stays null until its setter runs, and reportException treats null as absent
     * data; the one exception is that at least one of the two session fields must be set.
     */
    @JvmField var adapterInfoProvider: AdapterBundle? = null
    @JvmField var fairBidStartOptions: PrivacyConfig? = null
    @JvmField var offerWallStartOptions: OfferWallStartOptions? = null
    @JvmField var fairBidSession: RequestParamsSource? = null
    @JvmField var offerWallSession: RequestParamsSource? = null

    override fun setAdapterInfoProvider(value: AdapterBundle?) {
        adapterInfoProvider = value
    }

    override fun setFairBidStartOptions(value: PrivacyConfig?) {
        fairBidStartOptions = value
    }

    override fun setOfferWallStartOptions(value: OfferWallStartOptions?) {
        offerWallStartOptions = value
    }

    override fun setFairBidSession(value: DeviceInfoParams?) {
        fairBidSession = value
    }

    override fun setOfferWallSession(value: OfferWallParamsProvider?) {
        offerWallSession = value
    }

    /**
     * Shorthand for a report with the local-bid flag false and no completion runnable.
     */
    override fun reportException(exception: Throwable, adapterPool: AdapterPool?) {
        reportException(exception, adapterPool, false, null)
    }

    override fun reportException(
        e: Throwable,
        pool: AdapterPool?,
        renderedByLocalBid: Boolean,
        runnable: Runnable?
    ) {
        // Throws IllegalArgumentException when neither session has been set, so a session setter
        // must run before any report; when both are set, FairBid wins.
        val module: ProductName = when {
            fairBidSession != null -> ProductName.FAIRBID
            offerWallSession != null -> ProductName.OFFERWALL
            else -> throw IllegalArgumentException(
                "This should never happen™. " +
                        "Either FairBid or Offer Wall has to be running at this point."
            )
        }

        val applicationContext = crashEventFactoryProvider.context.applicationContext
        val clockHelper = crashEventFactoryProvider.clockHelper
        // 2999 is the id of the uncaught exception event
        val eventHeader = when (module) {
            ProductName.FAIRBID -> FairBidEventHeader(
                2999,
                clockHelper.currentTimeMillis,
                14,
                crashEventFactoryProvider.dataHolder,
                crashEventFactoryProvider.fairBidTrackingIDsUtils.trackingId,
                ConnectivityInfo.of(applicationContext),
                crashEventFactoryProvider.userSessionManager.currentSession.id,
                crashEventFactoryProvider.backgroundSignal.paused.get()
            )
            ProductName.OFFERWALL -> OfferWallEventHeader(
                2999,
                clockHelper.currentTimeMillis,
                14,
                crashEventFactoryProvider.dataHolder,
                crashEventFactoryProvider.offerWallTrackingIDsUtils.trackingId,
                ConnectivityInfo.of(applicationContext),
                crashEventFactoryProvider.offerWallTrackingIDsUtils.trackingId,
                crashEventFactoryProvider.backgroundSignal.paused.get()
            )
        }

        val exceptionEvent = AnalyticsEvent(
            eventHeader,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null
        ).apply {
            extraData["fairbid_sdk_plugin_version"] = FairBid.getSdkPluginVersion()
            extraData["agp_version"] = FairBid.getAgpVersion()
            extraData["gradle_version"] = Utils.getGradleVersion()
            extraData["soomla_integrated"] = dataHolder.soomlaIntegrated()
            // The Offer Wall value is used only when the FairBid expression yields null, for
            // example when no FairBid start options were set.
            extraData["advertising_id_disabled"] = fairBidStartOptions?.isAdvertisingIdDisabled
                ?: offerWallStartOptions?.isAdvertisingIdDisabled
            // Uses the runtime class, so a subclass thrown as Throwable is reported under its own
            // name.
            extraData["exception_name"] = e::class.java.name
            extraData["exception_reason"] = e.localizedMessage
            // printStackTrace writes into the StringWriter, which turns the whole trace, causes
            // included, into one string.
            extraData["exception_stack_trace"] = StringWriter().apply {
                e.printStackTrace(PrintWriter(this))
            }.toString()
            extraData["wrapped_runnable"] = renderedByLocalBid
            // Starts as null and is replaced later with network names, but only when a pool is
            // given and the aggregated list is non-empty.
            extraData["networks"] = null
            extraData["one_dtid_retrieved"] = OneDtidHolder.oneDtid.getId().isNotEmpty()
            // Any stored timestamp other than -1 counts as requested.
            extraData["one_dtid_requested"] = odtHandler.requestTimestamp.get() != -1L

            // the Offer Wall's app_id is reported as app_id_ofw
            val paramsMap: MutableMap<String, Any?> = (offerWallSession?.params()?.mapKeys { (key, _) ->
                if (key == "app_id") "app_id_ofw" else key
            } ?: mapOf("app_id_ofw" to null)).toMutableMap()
            // FairBid params go in after the Offer Wall ones, so a FairBid value overwrites one
            // with the same key. Without a FairBid session, app_id is put as null. For example,
            // with only Offer Wall running, the map holds app_id_ofw with its value and app_id as
            // null.
            fairBidSession?.apply {
                paramsMap.putAll(params())
            } ?: paramsMap.put("app_id", null)
            extraData.putAll(paramsMap)

            adapterInfoProvider?.run {
                adapterData = adapterData()
            }

            // Only non-native frameworks get a FrameworkInfo. A name missing from byName throws
            // IllegalArgumentException carrying that name, and a null plugin version becomes
            // "unknown".
            Framework.framework?.apply {
                if (this != "native") {
                    frameworkInfo = FrameworkInfo(
                        FrameworkInfo.FrameworkDescriptor.byName[this] ?: throw IllegalArgumentException(this),
                        Framework.frameworkVersion,
                        Framework.pluginVersion ?: "unknown"
                    )
                }
            }
        }

        // if neither FairBid nor OfferWall has started, the report is only stored
        val success = FairBid.hasStarted() || OfferWall.isStarted()
        // The runnable still runs on this path, so the caller is notified whether the report is
        // sent or only stored.
        if (!success) {
            crashReportUtils.persist(exceptionEvent)
            runnable?.run()
            // returning early
            return
        }

        // either FairBid or OfferWall is running at this point
        val eventHandler = AdEventHandler(exceptionEvent.header.eventId)

        // Each sent report gets its own executor; only StartCallback.onSuccess shuts it down.
        val service = Executors.newSingleThreadScheduledExecutor()
        // The task is also added as a listener on the handler that receives the send result; its
        // last argument is an empty callback.
        val retryingTask = RetryingTask(
            { sendCrashReport(this, exceptionEvent, eventHandler) },
            service,
            {}
        ).also {
            eventHandler.listeners.add(it)
        }

        eventHandler.listeners.add(
            StartCallback(
                this,
                runnable,
                service
            )
        )

        // This will wait until the network adapter listing bit is done
        val networkNamesCollectedFuture = pool?.adapterListFuture
        // Without a pool the report starts at once and the networks entry stays null.
        if (networkNamesCollectedFuture == null) {
            retryingTask.start()
        } else {
            // Sending waits for both the adapter list and the adapter status repository, and both
            // listeners run on this report's executor; the listener's second argument is ignored.
            networkNamesCollectedFuture.addListener(
                { networks, _ ->
                    val deviceInfo = DeviceInfo.instance.adapterStatusRepository()
                    deviceInfo.getReady().addListener(
                        {
                            val list =
                                AdapterStatusAggregator.aggregate(
                                    networks,
                                    deviceInfo,
                                    true
                                )
                            // An empty aggregate leaves networks as null rather than an empty
                            // list.
                            if (list.isNotEmpty()) {
                                exceptionEvent.extraData["networks"] = list.map {
                                    it.networkName()
                                }
                            }

                            retryingTask.start()
                        },
                        service
                    )
                },
                service
            )
        }
    }

    class StartCallback(
        private val crashReporter: CrashReporter,
        private val runnable: Runnable?,
        private val service: ScheduledExecutorService
    ) : ResponseCallbackHandler.ResponseListener {
        /**
         * Removes the persisted report, notifies the caller, then stops this report's executor.
         */
        override fun onSuccess() {
            crashReporter.crashReportUtils.clearPersisted()
            runnable?.run()
            service.shutdown()
        }

        /**
         * The caller is notified, but the executor is left running.
         */
        override fun onFailure() {
            runnable?.run()
        }
    }

    companion object {
        /**
         * Persists the event again on every call, so a stored copy remains even if this send never
         * succeeds.
         */
        private fun sendCrashReport(reporter: CrashReporter, event: AnalyticsEvent, eventHandler: AdEventHandler) {
            reporter.crashReportUtils.persist(event)
            reporter.eventSender.send(event, eventHandler)
        }
    }
}
