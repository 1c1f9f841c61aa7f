/*
 * Wraps a loaded Bigo rewarded video as a CachedAd whose availability means the ad has not
 * expired. show() either attaches an interaction listener built from the AdDisplay and starts
 * playback, or reports EXPIRED on the display stream. Either way it returns the same AdDisplay for
 * the caller to observe.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.mediation.abstr.CachedAd
import sg.bigo.ads.api.RewardVideoAd

class BigoCachedRewardedAd(
    private val rewardVideoAd: RewardVideoAd,
    private val adDisplay: AdDisplay
) : CachedAd {

    private val logTag = "BigoAdsCachedRewardedAd"

    override fun isAvailable(): Boolean = !rewardVideoAd.isExpired

    override fun show(): AdDisplay {
        LogHelper.log(StringBuilder(), logTag, " - show()")
        if (isAvailable()) {
            val listener = BidoRewardedInteractionListener(adDisplay)
            // The listener is attached before show() so that callbacks raised during playback
            // reach the AdDisplay.
            rewardVideoAd.setAdInteractionListener(listener)
            rewardVideoAd.show()
        } else {
            LogHelper.log(StringBuilder(), logTag, " - ad is expired")
            adDisplay.displayEventStream.sendEvent(DisplayResult.EXPIRED)
        }
        return this.adDisplay
    }

}
