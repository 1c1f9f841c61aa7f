/*
 * Receives Pangle rewarded load results and reports them to the adapter that owns this listener.
 */
package com.fyber.fairbid

import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

internal class PangleRewardedLoadListener(private val pangleRewardedAdapter: PangleRewardedAdapter) :
    PAGRewardedAdLoadListener {

    override fun onError(code: Int, message: String) {
        pangleRewardedAdapter.onLoadError(PangleErrorFactory.createFetchFailure(code, message))
    }

    override fun onAdLoaded(rewardedAd: PAGRewardedAd) {
        // The ad is stored before the fetch result is set, so anything reacting to the result
        // already finds adapterData filled.
        pangleRewardedAdapter.adapterData = rewardedAd
        pangleRewardedAdapter.futureResult.set(DisplayableFetchResult(pangleRewardedAdapter))
    }
}
