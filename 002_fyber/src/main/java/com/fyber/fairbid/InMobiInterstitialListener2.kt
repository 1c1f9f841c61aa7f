/*
 * Routes InMobi interstitial callbacks for a rewarded ad into its fetch future and adDisplay,
 * logging each one with the ad's tag. Load success or failure settles fetchResult, with the
 * failure mapped by InMobiErrorMapper. Display, display failure and click become events on the
 * display and click streams. Unlocked rewards set the reward true and billable impressions set
 * billableImpressionListener. On dismissal, a reward that is still unsettled becomes false before
 * closeListener is set.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener

internal class InMobiInterstitialListener2(
  val rewardedAd: CachedInMobiRewardedAd,
  val fetchResult: SettableFuture<DisplayableFetchResult>
) : InterstitialAdEventListener() {

  override fun onAdClicked(
    inMobiInterstitial: InMobiInterstitial,
    map: Map<Any, Any?>
  ) {
    Logger.debug("${rewardedAd.tag} - onClick() triggered")
    rewardedAd.adDisplay.clickEventStream.sendEvent(true)
  }

  override fun onAdLoadSucceeded(
    inMobiInterstitial: InMobiInterstitial,
    adMetaInfo: AdMetaInfo
  ) {
    Logger.debug("${rewardedAd.tag} - onLoad() triggered")
    // The cached ad itself is the successful fetch result.
    fetchResult.set(DisplayableFetchResult(rewardedAd))
  }

  override fun onAdLoadFailed(
    inMobiInterstitial: InMobiInterstitial,
    inMobiAdRequestStatus: InMobiAdRequestStatus
  ) {
    Logger.debug("${rewardedAd.tag} - onFetchError() triggered - ${inMobiAdRequestStatus.statusCode} - ${inMobiAdRequestStatus.message}.")
    // The raw status code and message go only to the log; the result carries the mapped failure.
    fetchResult.set(DisplayableFetchResult(InMobiErrorMapper.fromStatus(inMobiAdRequestStatus)))
  }

  /**
   * Every show failure is reported as INTERNAL_ERROR with RequestFailure.INTERNAL, since the
   * callback gives no reason.
   */
  override fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {
    Logger.debug("${rewardedAd.tag} - onShowError() triggered.")
    rewardedAd.adDisplay.displayEventStream.sendEvent(
      DisplayResult(
        DisplayResult.Error(
          DisplayResult.ErrorType.INTERNAL_ERROR,
          "Ad Failed to Show",
          RequestFailure.INTERNAL
        )
      )
    )
  }

  override fun onAdDisplayed(
    inMobiInterstitial: InMobiInterstitial,
    adMetaInfo: AdMetaInfo
  ) {
    Logger.debug("${rewardedAd.tag} - onImpression() triggered")
    rewardedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
  }

  override fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {
    Logger.debug("${rewardedAd.tag} - onClose() triggered")
    // If onRewardsUnlocked never fired, the reward is settled false here, so the reward is never
    // left open once close is signalled.
    if (!rewardedAd.adDisplay.rewardListener.isDone) {
      rewardedAd.adDisplay.rewardListener.set(false)
    }
    rewardedAd.adDisplay.closeListener.set(true)
  }

  override fun onRewardsUnlocked(
    inMobiInterstitial: InMobiInterstitial,
    map: Map<Any, Any>
  ) {
    Logger.debug("${rewardedAd.tag} - onCompletion() triggered")
    rewardedAd.adDisplay.rewardListener.set(true)
  }

  /**
   * Separate from onAdDisplayed: this one settles billableImpressionListener, while the other
   * sends the display result.
   */
  override fun onAdImpression(inMobiInterstitial: InMobiInterstitial) {
    Logger.debug("${rewardedAd.tag} - onBillableImpression() triggered")
    rewardedAd.adDisplay.billableImpressionListener.set(true)
  }
}
