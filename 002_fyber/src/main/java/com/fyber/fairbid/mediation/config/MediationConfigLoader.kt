/*
 * Holds the SDK-wide collaborators and applies a parsed full config to them. applyMediationConfig
 * initialises the mediation config, sets up user session tracking, sends a new-user-session event,
 * installs the events section as analytics defaults, sets placements, configures the adapter pool
 * and publishes the ad transparency configuration. waitForAdapters attaches a listener to the
 * adapter pool's diagnostic future that reports mediation start on the shared executor. The
 * response handler calls them in that order, so the pool is configured before its adapters are
 * awaited.
 */
package com.fyber.fairbid.mediation.config

import android.content.Context
import com.fyber.fairbid.AnalyticsEventConfiguration
import com.fyber.fairbid.DauTracker
import com.fyber.fairbid.DisplayResultReporter
import com.fyber.fairbid.FutureListenerBinder
import com.fyber.fairbid.GdprPrivacyHandler
import com.fyber.fairbid.IdUtils
import com.fyber.fairbid.MediationCacheStore
import com.fyber.fairbid.SdkConfigProvider
import com.fyber.fairbid.SdkEventCode
import com.fyber.fairbid.SessionConfig
import com.fyber.fairbid.ValueStore
import com.fyber.fairbid.WaterfallAnalyticsReporter
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.dispatch
import com.fyber.fairbid.internal.FairBidState
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.placements.ConfigParser
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import com.fyber.fairbid.sdk.session.UserSessionTracker
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor

class MediationConfigLoader(
    val mediateEndpointRequester: MediateEndpointRequester,
    val mediationConfig: MediationConfig,
    val placementsHandler: PlacementsHandler,
    val sdkState: FairBidState,
    val idUtils: IdUtils,
    val userInfo: IUser,
    val adLifecycleEventStream: DisplayResultReporter,
    val analyticsReporter: WaterfallAnalyticsReporter,
    val fairBidListenerHandler: FairBidListenerHandler,
    val adapterPool: AdapterPool,
    val userSessionTracker: UserSessionTracker,
    val privacyHandler: GdprPrivacyHandler,
    executorService: ScheduledThreadPoolExecutor,
    val activeUserReporter: DauTracker,
    context: Context,
) {

    /**
     * The same pool, exposed through the ScheduledExecutorService interface; it runs the session
     * tracker's display callbacks and the adapter future's listener.
     */
    val executorService: ScheduledExecutorService = executorService

    /**
     * The response handler saves network responses here and reads the cached config back from its
     * preferences on failure.
     */
    val contextStore = MediationCacheStore(context)

    fun applyMediationConfig(fullConfig: ConfigParser.FullConfig) {
        // Must come first, because sdkConfiguration and adapterConfigurations, read below, come
        // from mediationConfig after init.
        mediationConfig.init(fullConfig)

        val sdkConfiguration = mediationConfig.sdkConfiguration
        val sessionConfigDefaults = SessionConfig(null)
        // Falls back to SessionConfig(null) defaults when user_sessions is absent, and the session
        // cap falls back to 10.
        val sessionConfig = sdkConfiguration.get("user_sessions", sessionConfigDefaults)
        userSessionTracker.init(sessionConfig.get("max_num_sessions", 10))
        // The tracker's display callbacks run on executorService rather than on the reporting
        // thread.
        adLifecycleEventStream.addDisplayListener(userSessionTracker, executorService)

        val rawUserId = userInfo.rawUserId
        val sessionEvent = analyticsReporter.eventFactory.createEvent(SdkEventCode.NEW_USER_SESSION)
        sessionEvent.data.put("user_id", rawUserId)
        dispatch(analyticsReporter.eventSender, sessionEvent, "event", sessionEvent, false)

        val configurableDefaults = AnalyticsEventConfiguration()
        val eventsConfiguration = fullConfig.sdkConfig.get("events", configurableDefaults)
        // The value store rejects a cyclic chain of default providers; the error is only logged,
        // and the analytics sender keeps its built-in defaults.
        try {
            analyticsReporter.eventSender.configuration.setDefaultValueProvider(eventsConfiguration)
        } catch (e: ValueStore.CyclicDefaultException) {
            Logger.error("The analytics events fallback provider cannot be set - default values will be used")
        }

        placementsHandler.setPlacements(fullConfig.placements, false)
        adapterPool.configure(
            mediationConfig.adapterConfigurations,
            privacyHandler,
            fullConfig.adTransparencyConfiguration,
            idUtils
        )

        // A process-wide static, so each apply replaces whatever configuration a previous one
        // published.
        SdkConfigProvider.shared = fullConfig.adTransparencyConfiguration
    }

    fun waitForAdapters(reportStart: Boolean) {
        // Once this future completes, the listener receives the adapter list on executorService
        // and passes it, with reportStart, to reportMediationStart.
        val future = adapterPool.allForDiagnostic
        val executor = executorService
        val listener = SettableFuture.Listener<List<*>> { adapters, _ ->
            analyticsReporter.reportMediationStart(adapters, reportStart)
        }
        FutureListenerBinder.addListener(future, "<this>", executor, "executor", listener, "listener", listener, executor)
    }
}
