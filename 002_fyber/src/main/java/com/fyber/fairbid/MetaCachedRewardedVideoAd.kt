/*
 * Wraps a Meta rewarded video so callers read availability from its loaded flag and get a display
 * handle back from show.
 */
package com.fyber.fairbid

import com.facebook.ads.RewardedVideoAd
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger

class MetaCachedRewardedVideoAd
internal constructor(val rewardedVideoAd: RewardedVideoAd, val adDisplay: AdDisplay) : MetaCachedAd() {

    override fun show(): AdDisplay {
        Logger.debug("MetaCachedRewardedVideoAd - show() called")
        // An unloaded ad is not shown; NOT_READY goes on the display stream instead, and the same
        // adDisplay is returned in both cases.
        if (!rewardedVideoAd.isAdLoaded) {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        } else {
            rewardedVideoAd.show()
        }

        return adDisplay
    }

    override fun isAvailable(): Boolean =
        rewardedVideoAd.isAdLoaded
}
