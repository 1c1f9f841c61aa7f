/*
 * Turns a waterfall audit result, a list of programmatic network infos and a user session tracker
 * into JSON arrays that go into an auction request. Each static converter builds its own array and
 * shares no state with the others, so they can be called in any order. The two bid converters
 * catch any Throwable and log it. On such an error they return whatever entries were added before
 * it. The session converter has no such guard.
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

/**
 * Builds the JSON arrays that make up parts of the auction request body.
 */
abstract class AuctionRequestBody {
    companion object {
        @JvmStatic
        fun mediationBidsToJson(
            result: WaterfallAuditResult
        ): JSONArray {
            return JSONArray().also { waterfall ->
                try {
                    // The winning item is found by comparing each audited item to this value with
                    // ==, and only that item gets the winner key.
                    val winner = result.networkResult
                    // Items whose failure type is NOT_YET_REQUESTED are dropped before indexing. A
                    // successful item with a null fetchFailure gives a null error type, which is
                    // not NOT_YET_REQUESTED, so it passes this filter.
                    result.auditedItems.filter {
                        it.fetchResult.fetchFailure?.errorType != RequestFailure.NOT_YET_REQUESTED
                    }.forEachIndexed { index, auditItem ->
                        val requestOutcome = when {
                            // Order matters here: success is tested first, so a successful fetch
                            // reports fill whatever failure it may also carry.
                            auditItem.fetchResult.isSuccess -> "fill"
                            // A failed fetch with no error type gets a null outcome, and the check
                            // below leaves it out of the array.
                            auditItem.fetchResult.fetchFailure?.errorType == null -> null
                            auditItem.fetchResult.fetchFailure?.errorType == RequestFailure.NO_FILL -> "no_fill"
                            auditItem.fetchResult.fetchFailure?.errorType == RequestFailure.TIMEOUT -> "timeout"
                            auditItem.fetchResult.fetchFailure?.errorType == RequestFailure.CAPPED -> "capped"

                            // Auction-level failures also give null and are skipped, but they
                            // still use up an index. For example, the outcomes fill,
                            // AUCTION_TIMEOUT and no_fill produce two entries, with ranks 1 and 3.
                            auditItem.fetchResult.fetchFailure?.errorType == RequestFailure.AUCTION_TIMEOUT -> null
                            auditItem.fetchResult.fetchFailure?.errorType == RequestFailure.AUCTION_UNKNOWN_ERROR -> null
                            auditItem.fetchResult.fetchFailure?.errorType == RequestFailure.AUCTION_REQUEST_FAILED -> null

                            // Any failure type not listed in these branches falls through to the
                            // no_fill fallback.
                            auditItem.fetchResult.fetchFailure?.errorType == RequestFailure.NO_AD_TRANSPARENCY_AGREEMENT_SIGNED -> "adapter_failure"
                            auditItem.fetchResult.fetchFailure?.errorType == RequestFailure.ALL_REQUESTS_FAILED -> "adapter_failure"
                            auditItem.fetchResult.fetchFailure?.errorType == RequestFailure.THIRD_PARTY_BIDDER_AD_NON_COMPLIANT -> "adapter_failure"

                            else -> "no_fill" // Fallback to no_fill
                        }

                        if (requestOutcome.isNullOrEmpty()) {
                            // Returning to the label acts like continue: it skips only this item,
                            // not the rest of the list.
                            return@forEachIndexed
                        }

                        waterfall.put(
                            auditItem.networkModel.run {
                                val extraInstanceData = auditItem.extraInstanceData
                                // The item's extra instance data, when present, is combined with
                                // the network model's default instance data. Otherwise the
                                // defaults are used as they are.
                                val instanceData = if (extraInstanceData != null) {
                                    this.instanceData + extraInstanceData
                                } else {
                                    this.instanceData
                                }

                                JSONObject().apply {
                                    put("request_outcome", requestOutcome)
                                    // The winner key is added only for the winning item. It is
                                    // left out for the others rather than set to false.
                                    if (auditItem == winner) {
                                        put("winner", true)
                                    }
                                    put("placement_id", instanceId)
                                    put("instance_data", JSONObject(instanceData))
                                    // The rank is 1-based and counts positions in the filtered
                                    // list, so it includes items skipped above for a null outcome.
                                    put("rank", index + 1)
                                }
                            }
                        )
                    }
                } catch (t: Throwable) {
                    // After logging, the array is returned with the entries added so far, instead
                    // of the error being passed to the caller.
                    Logger.error(
                        "AuctionRequestBody - Error when converting mediation bids to json",
                        t
                    )
                }
            }
        }

        @JvmStatic
        fun programmaticBidsToJson(
            networks: List<ProgrammaticNetworkInfo?>
        ): JSONArray {
            return JSONArray().also { bids ->
                try {
                    // A null network, an empty programmaticName or instanceId, or a null appId
                    // skips only that entry. The sessionId is not checked, and with org.json a put
                    // of a null value leaves that key out.
                    networks.forEach { network ->
                        if (
                            network != null &&
                            !network.programmaticName.isNullOrEmpty() &&
                            !network.instanceId.isNullOrEmpty() &&
                            network.appId != null
                        ) {
                            bids.put(
                                JSONObject().apply {
                                    put("pmn_id", network.programmaticName)
                                    put("pmn_app_id", network.appId)
                                    put("pmn_placement", network.instanceId)
                                    put("pmn_session", network.sessionId)
                                    put("instance_data", JSONObject(network.instanceData))
                                }
                            )
                        } else {
                            Logger.debug("AuctionRequestBody - Skipping network, as it has missing compulsory fields - $network")
                        }
                    }
                } catch (t: Throwable) {
                    Logger.error(
                        "AuctionRequestBody - Error when converting programmatic bids to json",
                        t
                    )
                }
            }
        }

        @JvmStatic
        fun sessionStatesToJson(
            userSessionTracker: UserSessionTracker,
            adType: Constants.AdType,
            currentTimeStamp: Long
        ): JSONArray {
            // One object is added per tracked session, in the order allSessions yields them. Ages
            // are measured against the single timestamp passed in, so all entries share one
            // reference time.
            return JSONArray().also { sessionArray ->
                userSessionTracker.allSessions.forEach { sessionInfo ->
                    sessionArray.put(
                        JSONObject().apply {
                            put("age", sessionInfo.getAge(currentTimeStamp))
                            put("dur", sessionInfo.duration)
                            put("imp", sessionInfo.impressionsFor(adType))
                            put("cli", sessionInfo.clicksFor(adType))
                            // Only Rewarded has CC
                            val completions = if (adType == Constants.AdType.REWARDED) {
                                sessionInfo.completions
                            } else {
                                0
                            }
                            put("com", completions)
                        }
                    )
                }
            }
        }
    }
}
