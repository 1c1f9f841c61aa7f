/*
 * Passes load outcomes to the rewarded adapter. Errors go through asAdapterError into
 * onFetchError. A successful load stores the ad on the adapter and completes fetchResult with the
 * adapter itself.
 */
package com.fyber.fairbid

import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

class PangleRewardedAdLoadListener(val pangleRewardedAdapter: PangleRewardedAdapter) :
    PAGRewardedAdLoadListener {

    override fun onError(code: Int, message: String) {
        pangleRewardedAdapter.onFetchError(code.asAdapterError())
    }

    override fun onAdLoaded(rewardedAd: PAGRewardedAd) {
        // The ad is assigned before fetchResult completes, so code resuming on the future already
        // finds it on the adapter.
        pangleRewardedAdapter.ad = rewardedAd
        pangleRewardedAdapter.fetchResult.set(
            DisplayableFetchResult(
                pangleRewardedAdapter
            )
        )
    }
}
