/*
 * Turns AppLovin load, display, click, playback and reward callbacks for one CachedRewardedAd2
 * into its fetch future and adDisplay signals. Load callbacks settle fetchResultFuture with either
 * the ad or a FetchFailure mapped from the error code. Display and click callbacks feed the event
 * streams. Reward state is gathered in two flags during playback and becomes a reward result only
 * when the ad is hidden, just before closeListener is set.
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
import com.fyber.fairbid.sdk.mediation.adapter.applovin.AppLovinAdapter

class AppLovinRewardedListener(val cachedRewardedAd: CachedRewardedAd2) :
  AppLovinAdClickListener, AppLovinAdDisplayListener,
  AppLovinAdVideoPlaybackListener, AppLovinAdRewardListener,
  AppLovinAdLoadListener {

  /**
   * Set only by userRewardVerified and read in adHidden.
   */
  var userRewarded = false
  /**
   * Overwritten at each playback end, so the last playback decides.
   */
  var videoCompleted = false

  override fun adClicked(appLovinAd: AppLovinAd) {
    cachedRewardedAd.adDisplay.clickEventStream.sendEvent(true)
  }

  override fun videoPlaybackBegan(appLovinAd: AppLovinAd) {
    // no-op
  }

  override fun adDisplayed(appLovinAd: AppLovinAd) {
    cachedRewardedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
  }

  override fun adHidden(appLovinAd: AppLovinAd) {
    // A reward counts only when both flags hold. For example, a verified reward with fullyWatched
    // false gives false.
    cachedRewardedAd.adDisplay.rewardListener.set(userRewarded && videoCompleted)
    // Fallback so the reward is settled before close is signalled.
    if (!cachedRewardedAd.adDisplay.rewardListener.isDone) {
      cachedRewardedAd.adDisplay.rewardListener.set(false)
    }
    cachedRewardedAd.adDisplay.closeListener.set(true)
  }

  override fun userOverQuota(appLovinAd: AppLovinAd, responseExtras: MutableMap<String, String>) {
    // no-op
  }

  override fun validationRequestFailed(appLovinAd: AppLovinAd, responseCode: Int) {
    // no-op
  }

  override fun userRewardVerified(appLovinAd: AppLovinAd, map: MutableMap<String, String>) {
    userRewarded = true
  }

  override fun userRewardRejected(appLovinAd: AppLovinAd, map: Map<String, String>) {
    // A rejection settles the reward false right away rather than waiting for adHidden.
    cachedRewardedAd.adDisplay.rewardListener.set(false)
  }

  override fun videoPlaybackEnded(
    appLovinAd: AppLovinAd, percentViewed: Double,
    fullyWatched: Boolean
  ) {
    videoCompleted = fullyWatched
  }

  override fun adReceived(appLovinAd: AppLovinAd) {
    // The cached ad itself is the successful fetch result.
    cachedRewardedAd.fetchResultFuture.set(DisplayableFetchResult(cachedRewardedAd))
  }

  override fun failedToReceiveAd(errorCode: Int) {
    cachedRewardedAd.fetchResultFuture.set(
      DisplayableFetchResult(
        FetchFailure(
          AppLovinAdapter.ErrorMapper.fromErrorCode(errorCode),
          "No ads available from Applovin"
        )
      )
    )
  }
}
