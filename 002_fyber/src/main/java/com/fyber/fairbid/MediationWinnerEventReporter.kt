/*
 * A callable that records an analytics event when the request winner is used for a fallback show
 * attempt. Through the display manager's analytics reporter, it builds a SHOW_AD_FALLBACK_ATTEMPT
 * placement event, fills in request, network, source, eCPM and session details, and sends it.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest

internal class MediationWinnerEventReporter(
    private val mediationController: DisplayManager
) : Function4<NetworkModel, MediationRequest, FallbackInfo, ResultSource, Unit> {
    override fun invoke(
        networkModel: NetworkModel,
        mediationRequest: MediationRequest,
        auctionData: FallbackInfo,
        winnerSource: ResultSource
    ) {
        mediationController.analyticsReporter.run {
            buildPlacementEvent(
                eventFactory.createEvent(EventType.SHOW_AD_FALLBACK_ATTEMPT),
                mediationRequest.adType,
                mediationRequest
            ).also { event ->
                event.requestInfo = AnalyticsReporter.toRequestInfo(mediationRequest)
                event.networkInfo = AnalyticsReporter.toNetworkInfo(networkModel)
                // The show source is fixed to REQUEST_WINNER, while the result source changes from
                // call to call.
                AnalyticsReporter.setSource(event, ShowSource.REQUEST_WINNER, winnerSource)
                event.params["ecpm"] = networkModel.ecpm
                // Session details come from the fallback data passed in as auctionData.
                event.sessionInfo = AnalyticsReporter.toSessionInfo(auctionData)
                blockingEventSender.send(event, false)
            }
        }
    }

}
