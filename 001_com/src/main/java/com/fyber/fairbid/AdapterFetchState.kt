/*
 * One network model's step in a waterfall audit: its adapter, the model and the latest fetch
 * result for it (a not-yet-requested failure until a fetch reports). A step with a successful
 * result is available, and it can be turned into the NetworkResult that a fallback shows.
 * extraInstanceData is added to the model's instance data when the step is sent in an auction
 * request.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest

class AdapterFetchState(
    val networkAdapter: NetworkAdapter?,
    val networkModel: NetworkModel,
    fetchResult: FetchResult,
    val fetchResultFactory: FetchResult.Factory
) {
    private var currentFetchResult: FetchResult = fetchResult

    val fetchResult: FetchResult
        get() = currentFetchResult

    var extraInstanceData: Map<String, Any?>? = null

    val isAvailable: Boolean
        get() = fetchResult.isSuccess

    fun setFetchResult(fetchResult: FetchResult) {
        currentFetchResult = fetchResult
    }

    /**
     * isMultiAd tells whether the step is another network than the request's own result; the
     * result built is the same either way.
     */
    fun resultFor(request: MediationRequest, @Suppress("UNUSED_PARAMETER") isMultiAd: Boolean): NetworkResult =
        NetworkResult.Builder(fetchResult, networkModel, networkAdapter, request.requestId)
            .setCpm(networkModel.cpm)
            .setPricingValue(networkModel.pricingValue)
            .setDemandSource(networkAdapter?.demandSourceForInstanceName(networkModel.name))
            .build()
}
