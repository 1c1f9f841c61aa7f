/*
 * Serializes auction data into JSON arrays. waterfallToJson turns the audited network results into
 * ranked entries with an outcome, marking the winner. programmaticNetworksToJson keeps only
 * programmatic networks that have a name, an instance ID and an app ID. sessionsToJson summarises
 * each tracked session for one ad type at a given time. The first two catch any Throwable and
 * return the entries built so far.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkInfo
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult
import com.fyber.fairbid.sdk.session.UserSessionTracker
import org.json.JSONArray
import org.json.JSONObject

object WaterfallJsonConverter {

    fun waterfallToJson(auditResult: WaterfallAuditResult): JSONArray {
        val arrWaterfalls = JSONArray()
        try {
            val winner = auditResult.networkResult
            val mediationBids = auditResult.networkResults

            // Results that were never requested are dropped. A successful result has a null
            // failure, and null never equals NOT_YET_REQUESTED, so successes are kept.
            val mediatedAdFetchResults = mediationBids.filter {
                it.fetchResult.fetchFailure?.errorType != RequestFailure.NOT_YET_REQUESTED
            }

            // The rank comes from the filtered list before outcomes are checked, so skipped
            // entries still use up a rank. For [fill, skipped, timeout], the emitted ranks are 1
            // and 3.
            for ((rank, bid) in mediatedAdFetchResults.withIndex()) {
                val requestStatusOutcome =
                    if (bid.fetchResult.isSuccess) {
                        "fill"
                    } else {
                        // A failed result with no fetchFailure produces a null outcome, and the
                        // loop then skips it.
                        bid.fetchResult.fetchFailure?.let { fetchFailure ->
                            when (fetchFailure.errorType) {
                                RequestFailure.TIMEOUT -> "timeout"
                                RequestFailure.CAPPED -> "capped"
                                RequestFailure.ADAPTER_NOT_STARTED,
                                RequestFailure.UNSUPPORTED_AD_TYPE,
                                RequestFailure.BAD_CREDENTIALS -> "adapter_failure"
                                // Skipped requests map to null so that they are left out of the
                                // array.
                                RequestFailure.SKIPPED,
                                RequestFailure.SKIPPED_TMN_CONSTRAINTS,
                                RequestFailure.SKIPPED_NO_ACTIVITY -> null
                                else -> "no_fill"
                            }
                        }
                    }

                if (requestStatusOutcome.isNullOrEmpty()) {
                    continue
                }

                val networkModel = bid.networkModel
                val jsonMediatedNetwork = JSONObject().apply {
                    put("request_outcome", requestStatusOutcome)
                    // The winner is found by equality with the audit's networkResult, so at most
                    // the entries equal to it get "winner".
                    if (bid == winner) {
                        put("winner", true)
                    }
                    put("placement_id", networkModel.instanceId)
                    // Extra instance data is merged over the model's data, so keys present in both
                    // take their values from the extra data.
                    put(
                        "instance_data", JSONObject(
                            bid.extraInstanceData?.let { instanceData ->
                                networkModel.instanceData + instanceData
                            } ?: networkModel.instanceData
                        )
                    )
                    // ranks are 1-based
                    put("rank", rank + 1)
                }
                arrWaterfalls.put(jsonMediatedNetwork)
            }
        } catch (t: Throwable) {
            Logger.error("AuctionRequestBody - Error when converting mediation bids to json", t)
        }
        return arrWaterfalls
    }

    fun programmaticNetworksToJson(networks: List<ProgrammaticNetworkInfo?>): JSONArray {
        val pmnArray = JSONArray()
        try {
            for (network in networks) {
                // A null network fails these checks through the safe calls, so it is logged and
                // skipped. The session ID is not checked here.
                if (network?.programmaticName.isNullOrEmpty() ||
                    network?.instanceId.isNullOrEmpty() ||
                    network?.appId == null
                ) {
                    //In case of any compulsory field missing from pmn, we are skipping it
                    Logger.debug("AuctionRequestBody - Skipping network, as it has missing compulsory fields - $network")
                } else {
                    pmnArray.put(JSONObject().apply {
                        put("pmn_id", network.programmaticName)
                        put("pmn_app_id", network.appId)
                        put("pmn_placement", network.instanceId)
                        put("pmn_session", network.sessionId)
                        put("instance_data", JSONObject(network.getInstanceData()))
                    })
                }
            }
        } catch (t: Throwable) {
            Logger.error("AuctionRequestBody - Error when converting programmatic bids to json", t)
        }
        return pmnArray
    }

    /**
     * Has no try/catch, unlike the two converters above, so a failure while reading the tracker
     * propagates to the caller.
     */
    fun sessionsToJson(
        tracker: UserSessionTracker,
        adType: Constants.AdType,
        now: Long
    ): JSONArray {
        val jsonSessions = JSONArray()
        for (activity in tracker.allSessions) {
            jsonSessions.put(JSONObject().apply {
                // Age is measured relative to the supplied now, so the same tracker serialized at
                // different times gives different ages.
                put("age", activity.getAge(now))
                put("dur", activity.duration)
                put("imp", activity.impressionsFor(adType))
                put("cli", activity.clicksFor(adType))
                // Completions are reported only for rewarded ads, and every other ad type sends 0.
                val completions: Int = if (adType == Constants.AdType.REWARDED) activity.completions else 0
                put("com", completions)
            })
        }
        return jsonSessions
    }
}
