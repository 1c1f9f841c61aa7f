/*
 * Keeps a Vungle RewardedAd in the value inherited from CachedAdHolder and plays it when shown. If
 * the ad cannot play, show sends NOT_READY on adDisplay's event stream instead. Either way it
 * returns adDisplay, whose stream reports the outcome.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.vungle.ads.AdConfig
import com.vungle.ads.RewardedAd

class VungleCachedRewardedVideoAd(
    val context: Context,
    val instanceId: String,
    val globalConfig: AdConfig,
    val vungleAdApiWrapper: DefaultHolder,
    val adDisplay: AdDisplay,
) : CachedAdHolder<RewardedAd>() {

    var adId: String? = null

    override fun show(): AdDisplay {
        Logger.debug("VungleCachedRewardedVideoAd - show() called")
        val adDisplay = adDisplay
        if (isAvailable()) {
            value?.play()
        } else {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }
        return adDisplay
    }

    /**
     * A missing value counts as unavailable, since null.canPlayAd() yields null, which is not
     * true.
     */
    override fun isAvailable() =
        value?.canPlayAd() == true
}
