package com.fyber.fairbid.sdk.placements

import com.fyber.fairbid.AdUnit
import com.fyber.fairbid.NetworkAuditEntry
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest

/**
 * Representation of a auditing results for a specific ad unit
 * @param placement the placement definition to audit
 * @param adUnit the ad unit in the placement to audit
 * @param request the mediation request used for the ad unit
 * @param networkResult the network result of the audit, if any
 * @param startTimeMillis the start time of the auditing
 * @param endTimeMillis the end time of the auditing
 * @param networkResults the completed audit results for the networks included in the waterfall (by priority)
 * @param waterfallSteps the completed steps in the waterfall audit (in the execution order)
 */
class WaterfallAuditResult(
    val placement: Placement,
    val adUnit: AdUnit,
    val request: MediationRequest,
    networkResult: NetworkResult?,
    val startTimeMillis: Long,
    val endTimeMillis: Long,
    // the completed audit results for the networks included in the waterfall (by priority)
    networkResults: MutableList<NetworkResult>?,
    // the completed steps in the waterfall audit (in the execution order)
    waterfallSteps: MutableList<NetworkAuditEntry>?
) {
    /**
     * Audit with no network result, where both step lists become empty, so hasFill() is false.
     */
    constructor(
        placement: Placement, adUnit: AdUnit,
        request: MediationRequest,
        startTimeMillis: Long, endTimeMillis: Long
    ) : this(
        placement, adUnit, request, null, startTimeMillis, endTimeMillis,
        null, null
    )

    /**
     * the completed audit results for the networks included in the waterfall (by priority)
     */
    val networkResults: List<NetworkResult> = networkResults ?: listOf()

    /**
     * the completed steps in the waterfall audit (in the execution order)
     */
    val waterfallSteps: List<NetworkAuditEntry> = waterfallSteps ?: listOf()

    private val networkResult: NetworkResult? = networkResult

    /**
     * The network result of this audit, if any.
     */
    fun getNetworkResult(): NetworkResult? {
        return networkResult
    }

    /**
     * Returns true if the network result was fetched successfully
     * or if any of the waterfall steps has filled.
     */
    fun hasFill(): Boolean {
        // A successful fetch of the network result counts as fill even when no waterfall step
        // filled.
        if (networkResult?.fetchResult?.isSuccess == true) {
            return true
        }

        return waterfallSteps.any { it.hasFill() }
    }

    /**
     * The fallback result.
     * Either the result of the first waterfall step that has filled (in order of execution),
     * unless it belongs to the same network model as the network result,
     * or the network result itself.
     *
     * @see getFallbackResultFor
     */
    fun getFallbackResult(): NetworkResult? {
        // is there a fallback?
        var fallbackResultWaterfallStep = waterfallSteps.find { it.hasFill() }

        // ignore the waterfall step if its the same as the network result
        if (fallbackResultWaterfallStep?.networkModel == networkResult?.networkModel) {
            // A null step and a null network result also compare equal here; either way only the
            // first filled step is checked, so a later filled step from another network is never
            // used as the fallback.
            fallbackResultWaterfallStep = null
        }
        // isMultiAd is always true here, since a step of the network result's own model was
        // discarded above.
        val resultForFallback = fallbackResultWaterfallStep
            ?.resultFor(
                request,
                isMultiAd = true
            )
        if (resultForFallback != null) {
            return resultForFallback
        }

        // otherwise - the network result is the fallback!
        // (either a success or failure)
        return networkResult
    }

    /**
     * The fallback result.
     * The result of the first waterfall step that has filled (in order of execution)
     * in a network different than the one provided as parameter.
     *
     * @see getFallbackResult
     */
    fun getFallbackResultFor(networkModel: NetworkModel): NetworkResult? {
        // is there a fallback?
        val fallbackResultWaterfallStep = waterfallSteps.find {
            it.hasFill() && it.networkModel != networkModel
        }
        val resultForFallback = fallbackResultWaterfallStep
            ?.resultFor(
                request,
                isMultiAd = fallbackResultWaterfallStep.networkModel != networkResult?.networkModel
            )
        // Null when no other network filled; unlike getFallbackResult, the network result is never
        // returned.
        return resultForFallback
    }

}
