/*
 * Fetches a network's bidding token as a future that completes with ProgrammaticNetworkInfo or
 * null and times out after timeoutMillis. run arms the timeout and a completion listener, asks the
 * adapter for session info, then completes the future. It reports success or failure along with
 * the measured latency. The companion listener reports a separate failure when the future ends
 * with a timeout error. Both paths read the shared startTimeMillis.
 */
package com.fyber.fairbid

import com.fyber.fairbid.MediationEventReporter.Companion.toNetworkInfo
import com.fyber.fairbid.common.concurrency.FutureBinder
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkInfo
import com.fyber.fairbid.mediation.request.MediationRequest

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class BiddingTokenTimeoutTask(
    private val mediationRequest: MediationRequest,
    private val programmaticNetworkAdapter: ProgrammaticNetworkAdapter,
    private val networkModel: NetworkModel,
    private val timeoutMillis: Long,
    private val clockHelper: Utils.ClockHelper,
    private val analyticsReporter: MediationEventReporter,
    private val executorService: ScheduledThreadPoolExecutor
) : ProgrammaticInfoFuture() {
    /**
     * Set at construction and reset in run, so latency counts from the moment run starts;
     * onListenerResult also reads it.
     */
    private var startTimeMillis: Long = clockHelper.currentTimeMillis

    override fun run() {
        startTimeMillis = clockHelper.currentTimeMillis
        // Armed before the adapter call, so the timeout clock also covers a slow
        // getProgrammaticSessionInfo.
        FutureBinder.addTimeout(this, executorService, timeoutMillis, TimeUnit.MILLISECONDS)
        addListener({ result, error -> onListenerResult(this, result, error) }, executorService)
        val programmaticSessionInfo =
            programmaticNetworkAdapter.getProgrammaticSessionInfo(networkModel, mediationRequest)
        // Latency of the session info call: for example, a start at 1000 and a return at 1250 give
        // 250.
        val timeMillis = clockHelper.currentTimeMillis - startTimeMillis
        // A missing sessionId counts as a failure just like missing info, and the failure is
        // reported only when set returns true.
        if (programmaticSessionInfo == null || programmaticSessionInfo.sessionId == null) {
            if (set(null)) {
                analyticsReporter.reportBiddingTokenRetrievalFailure(
                    mediationRequest,
                    networkModel,
                    timeMillis,
                    programmaticNetworkAdapter.isBiddingRetrievalProcessAsync
                )
            }
            return
        }

        val programmaticName = programmaticSessionInfo.programmaticName
        val appId = programmaticSessionInfo.appId
        val sessionId = programmaticSessionInfo.sessionId

        // Test mode needs testModeInfo to be present with its second value true; a null second
        // value counts as off.
        val isTestModeEnabled = programmaticNetworkAdapter.testModeInfo.let { it != null && it.second == true }
        val pmnInstanceId = if (isTestModeEnabled) {
            // Falls back to the model's own instance id when no test instance id is provided.
            programmaticNetworkAdapter.provideTestModePmnInstanceId(networkModel.adType, networkModel.instanceId) ?: networkModel.instanceId
        } else networkModel.instanceId

        if (set(
                ProgrammaticNetworkInfo(
                    networkModel,
                    programmaticName,
                    appId,
                    pmnInstanceId,
                    sessionId,
                    isTestModeEnabled
                )
            )) {
            // Report the successful token retrieval together with its latency
            val isAsync = programmaticNetworkAdapter.isBiddingRetrievalProcessAsync
            val event = analyticsReporter.applyAutoRequestFlag(
                analyticsReporter.eventFactory.createEvent(EventType.BIDDING_TOKEN_RETRIEVAL_SUCCESS),
                mediationRequest.adType,
                mediationRequest.placementId
            )
            event.networkInfo = networkModel.toNetworkInfo()
            event.requestInfo = MediationEventReporter.buildRequestInfo(mediationRequest)
            event.consentInfo = analyticsReporter.privacyParamsFactory.consentInfo
            // Latency and the async flag travel as custom parameters of the success event.
            event.params.put("latency", timeMillis)
            event.params.put("async", isAsync)
            EventHelper.dispatch(analyticsReporter.eventSender, event, "event", event, false)
        }
    }

    companion object {
        private fun onListenerResult(
            task: BiddingTokenTimeoutTask,
            info: ProgrammaticNetworkInfo?,
            e: Throwable?
        ) {

            // Only timeout errors are reported here; success and missing-token outcomes are
            // reported by run.
            if (FutureBinder.isTimeout(e)) {
                task.analyticsReporter.reportBiddingTokenRetrievalFailure(
                    task.mediationRequest,
                    task.networkModel,
                    task.clockHelper.currentTimeMillis - task.startTimeMillis,
                    task.programmaticNetworkAdapter.isBiddingRetrievalProcessAsync
                )
            }
        }
    }
}
