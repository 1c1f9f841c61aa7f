/*
 * Holds what reporting needs for a filled native ad: the mediation request, network name, fill
 * time in milliseconds, required assets and winning result.
 */
package com.fyber.fairbid.ads.nativead.internal

import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest

internal data class NativeAdReportingContext(
    val mediationRequest: MediationRequest,
    val networkName: String,
    val fillTimestampMs: Long,
    val requiredAssets: Set<NativeAdAsset>,
    val winner: NetworkResult,
) {
    /**
     * This is read from winner on each access, so it always matches the winning result.
     */
    val networkModel: NetworkModel
        get() = winner.networkModel
}
