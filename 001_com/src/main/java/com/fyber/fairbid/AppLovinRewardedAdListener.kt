/*
 * One listener serves the load, display, click, video playback and reward callbacks for a cached
 * rewarded ad. Load callbacks complete the wrapper's fetch future, and display callbacks feed its
 * adDisplay streams and futures. Reward state is gathered across callbacks and settled when the ad
 * is hidden.
 */
package com.fyber.fairbid

import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdRewardListener
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

internal class AppLovinRewardedAdListener(
    private val cachedRewardedAd: AppLovinRewardedCachedAd
) : AppLovinAdClickListener,
    AppLovinAdDisplayListener,
    AppLovinAdVideoPlaybackListener,
    AppLovinAdRewardListener,
    AppLovinAdLoadListener {

    /**
     * Both flags must be true when the ad is hidden for the reward to be granted;
     * videoFullyWatched reflects the most recent playback end.
     */
    private var videoFullyWatched = false
    private var rewardVerified = false

    override fun adClicked(appLovinAd: AppLovinAd) {
        cachedRewardedAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun adDisplayed(appLovinAd: AppLovinAd) {
        cachedRewardedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun adHidden(appLovinAd: AppLovinAd) {
        // For example, a verified reward with a video watched only partway gives false; the reward
        // is settled before the close signal.
        cachedRewardedAd.adDisplay.rewardListener.set(rewardVerified && videoFullyWatched)
        if (!cachedRewardedAd.adDisplay.rewardListener.isDone)
            cachedRewardedAd.adDisplay.rewardListener.set(false)
        cachedRewardedAd.adDisplay.closeListener.set(true)
    }

    override fun adReceived(appLovinAd: AppLovinAd) {
        cachedRewardedAd.fetchFuture.set(DisplayableFetchResult(cachedRewardedAd))
    }

    override fun failedToReceiveAd(errorCode: Int) {
        // Every load error carries the same message; only the failure type varies with the
        // AppLovin error code.
        cachedRewardedAd.fetchFuture.set(
            DisplayableFetchResult(
                FetchFailure(
                    AppLovinErrorMapper.map(errorCode),
                    "No ads available from Applovin"
                )
            )
        )
    }

    override fun userRewardVerified(appLovinAd: AppLovinAd, map: Map<String, String>) {
        rewardVerified = true
    }

    override fun userRewardRejected(appLovinAd: AppLovinAd, map: Map<String, String>) {
        // A rejection reports no reward right away instead of waiting for the ad to be hidden.
        cachedRewardedAd.adDisplay.rewardListener.set(false)
    }

    override fun validationRequestFailed(appLovinAd: AppLovinAd, error: Int) {
    }

    override fun videoPlaybackBegan(appLovinAd: AppLovinAd) {

    }

    override fun videoPlaybackEnded(appLovinAd: AppLovinAd, percentViewed: Double, isFullyWatched: Boolean) {
        videoFullyWatched = isFullyWatched
    }

    override fun userOverQuota(appLovinAd: AppLovinAd, responseExtras: Map<String, String>) {
    }
}
