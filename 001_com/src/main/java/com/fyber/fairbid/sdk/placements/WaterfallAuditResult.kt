/*
 * Bundles the outcome of one waterfall run, meaning the winning network result and the audited and
 * waterfall fetch states. From these it derives the fill status and alternative results.
 */
package com.fyber.fairbid.sdk.placements

import com.fyber.fairbid.AdUnit
import com.fyber.fairbid.AdapterFetchState
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest

public class WaterfallAuditResult(
    public val placement: Placement,
    public val adUnit: AdUnit,
    public val request: MediationRequest,
    public val networkResult: NetworkResult?,
    public val startTimeMillis: Long,
    public val endTimeMillis: Long,
    auditedItems: List<AdapterFetchState>?,
    waterfallItems: List<AdapterFetchState>?
) {
    /**
     * Null lists become empty lists, so the methods below can scan them directly.
     */
    public val auditedItems: List<AdapterFetchState> = auditedItems ?: listOf()
    public val waterfallItems: List<AdapterFetchState> = waterfallItems ?: listOf()

    public fun isFilled(): Boolean {
        val fetchResult = networkResult?.fetchResult
        // A successful fetch on networkResult means filled. Otherwise any available waterfall item
        // counts.
        return if (networkResult == null || fetchResult == null || !fetchResult.isSuccess) {
            waterfallItems.any { it.isAvailable }
        } else {
            true
        }
    }

    public fun getBestResult(): NetworkResult? {
        // The first available item wins unless it uses networkResult's model. In that case, or
        // with none available, networkResult is returned.
        return waterfallItems.firstOrNull { it.isAvailable }?.takeIf {
            it.networkModel != networkResult?.networkModel
        }?.resultFor(
            request, true
        ) ?: networkResult
    }

    public fun getFallbackResult(
        networkModel: NetworkModel
    ): NetworkResult? {
        // Items for the given model are skipped. resultFor gets true only when the chosen model
        // differs from networkResult's.
        return waterfallItems.firstOrNull {
            it.isAvailable && it.networkModel != networkModel
        }?.let { it.resultFor(request, it.networkModel != networkResult?.networkModel) }
    }
}
