/*
 * Wraps a Vungle rewarded ad as a cached ad whose availability follows the ad's canPlayAd result.
 * show plays the ad, or sends NOT_READY when it cannot play. It always returns the same AdDisplay,
 * which is built to support billable-impression callbacks.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.vungle.ads.AdConfig
import com.vungle.ads.RewardedAd

class VungleCachedRewardedAd(
    val context: Context,
    val instanceId: String,
    val globalConfig: AdConfig,
    val vungleAdApiWrapper: VungleAdApiWrapper
) : CachedAdBase() {

    val adDisplay: AdDisplay = AdDisplay.newBuilder().supportsBillableImpressionCallback(true).build()

    var placementId: String? = null
    var markup: String? = null

    override fun show(): AdDisplay {
        Logger.debug("VungleCachedRewardedVideoAd - show() called")
        adDisplay.run {
            if (!isAvailable()) {
                displayEventStream.sendEvent(DisplayResult.NOT_READY)
            } else {
                (value as RewardedAd?)?.play()
            }
        }
        return adDisplay
    }

    /**
     * A null ad, or one that cannot play, counts as unavailable.
     */
    override fun isAvailable(): Boolean = (value as RewardedAd?)?.canPlayAd() == true

}
