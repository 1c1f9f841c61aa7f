/*
 * Wraps a Meta rewarded video ad as a cached ad whose show call returns one AdDisplay that is
 * shared by every call. When the ad is no longer loaded, NOT_READY is sent on that display instead
 * of showing, and isAvailable reports the same loaded flag.
 */
package com.fyber.fairbid

import com.facebook.ads.RewardedVideoAd
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger

class MetaCachedRewardedVideoAd(
    val rewardedVideoAd: RewardedVideoAd
) : MetaCachedAd() {

    val adDisplay: AdDisplay = AdDisplay.newBuilder().build()

    override fun show(): AdDisplay {
        Logger.debug("MetaCachedRewardedVideoAd - show() called")

        val adDisplay = adDisplay
        if (!rewardedVideoAd.isAdLoaded) {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        } else {
            rewardedVideoAd.show()
        }

        return adDisplay
    }

    override fun isAvailable(): Boolean = rewardedVideoAd.isAdLoaded
}
