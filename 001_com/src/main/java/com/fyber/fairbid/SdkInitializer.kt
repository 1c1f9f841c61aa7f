/*
 * Holds the SDK's core services, applies a newly obtained mediation configuration to them, and
 * reports config refreshes and diagnostic mediation starts. applyConfiguration runs in a fixed
 * order. The mediation config is initialised first, because the session limit and the adapter
 * configurations are read back from it. Then the session tracker is started and subscribed to
 * placement events, a new-user-session event is sent, analytics settings are applied, placements
 * are set and adapters are configured. The companion helpers take the initializer as an argument
 * and read its fields directly.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.FairBidState
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.config.MediateEndpointRequester
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import com.fyber.fairbid.sdk.session.UserSessionTracker

import java.util.concurrent.ScheduledThreadPoolExecutor

class SdkInitializer internal constructor(
  val mediateEndpointRequester: MediateEndpointRequester,
  val mediationConfig: MediationConfig,
  val placementsHandler: PlacementsHandler,
  internal val sdkState: FairBidState,
  private val idUtils: IdUtils,
  private val userInfo: IUser,
  private val adLifecycleEventStream: PlacementEventDispatcher,
  val analyticsReporter: MediationEventReporter,
  val fairBidListenerHandler: FairBidListenerHandler,
  val adapterPool: AdapterPool,
  private val userSessionTracker: UserSessionTracker,
  private val privacyHandler: PrivacyHandler,
  private val executorService: ScheduledThreadPoolExecutor,
  internal val activeUserReporter: ActiveUserReporter,
  val mediationCacheStore: MediationCacheStore
) {

  /**
   * Asks the adapter pool for diagnostic auction results and, when that future completes on
   * executorService, reports a mediation start marked with isDiagnostic.
   */
  fun requestDiagnosticAds(isDiagnostic: Boolean) {
    // This local function fits the future's (result, exception) listener shape and captures this
    // initializer and the flag.
    fun futureListener(result: List<NetworkAdapter>?, exception: Throwable?) =
      onDiagnosticsFetched(this@SdkInitializer, isDiagnostic, result, exception)

    adapterPool.getAllForDiagnostic().addListener(::futureListener, executorService)
  }

  companion object {
    @JvmStatic
    internal fun applyConfiguration(
      sdkInitializer: SdkInitializer,
      fullConfig: FullConfig
    ) {
      sdkInitializer.mediationConfig.init(fullConfig)
      sdkInitializer.mediationConfig.sdkConfiguration.let { configuration ->
        configuration.get("user_sessions", UserSessionsSetting(null)).get("max_num_sessions", 10).let {
          sdkInitializer.userSessionTracker.init(it)
        }
      }
      // The tracker is subscribed only after init, so the events it receives on executorService
      // reach a tracker that already has its session limit.
      sdkInitializer.adLifecycleEventStream.addEventListener(sdkInitializer.userSessionTracker, sdkInitializer.executorService)

      val reporter = sdkInitializer.analyticsReporter
      val rawUserId = sdkInitializer.userInfo.rawUserId
      val event = reporter.eventFactory.createEvent(AnalyticsEventType.NEW_USER_SESSION)
      event.data.put("user_id", rawUserId)
      reporter.eventSender.send(event, false)

      val eventsConfig = fullConfig.sdkConfig.get("events", AnalyticsEventConfig())
      // If either setter rejects the events config, the error is logged and the remaining steps
      // still run; the sender may already hold the new config when the fallback provider fails.
      try {
        reporter.eventSender.setConfiguration(eventsConfig)
        reporter.fallbackProvider.setConfiguration(eventsConfig)
      } catch (e: CircularProviderException) {
        Logger.error("The analytics events fallback provider cannot be set - default values will be used")
      }

      sdkInitializer.placementsHandler.setPlacements(fullConfig.placements, false)

      // The adapter configurations are those produced by the mediationConfig.init call above.
      sdkInitializer.adapterPool.configure(
        sdkInitializer.mediationConfig.adapterConfigurations,
        sdkInitializer.privacyHandler,
        fullConfig.adTransparencyConfiguration,
        sdkInitializer.idUtils
      )

      // The transparency configuration is also stored in the global AdTransparencyHolder.
      AdTransparencyHolder.configuration = fullConfig.adTransparencyConfiguration
    }

    @JvmStatic
    fun reportConfigRefreshed(
      sdkInitializer: SdkInitializer,
      cached: Boolean,
      skipReport: Boolean
    ) {
      // When skipReport is true nothing is sent; otherwise the event records whether the
      // configuration came from cache.
      if (!skipReport) {
        val reporter = sdkInitializer.analyticsReporter
        val event = reporter.eventFactory.createEvent(AnalyticsEventType.MEDIATION_CONFIGURATION_REFRESHED)
        event.data.put("cached", cached)
        reporter.eventSender.send(event, false)
      }
    }

    private fun onDiagnosticsFetched(
      sdkInitializer: SdkInitializer,
      isDiagnostic: Boolean,
      result: List<NetworkAdapter>?,
      exception: Throwable?
    ) {
      // The exception is not used, and a null result is passed on to reportMediationStart
      // unchanged.
      sdkInitializer.analyticsReporter.reportMediationStart(result, isDiagnostic)
    }
  }
}
