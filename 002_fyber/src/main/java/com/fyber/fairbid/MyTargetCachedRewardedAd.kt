/*
 * Wraps a myTarget rewarded ad as a cached ad that FairBid can show. The ad object is created only
 * when first used, and showing returns the display handle this wrapper was built with.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.my.target.ads.RewardedAd

internal class MyTargetCachedRewardedAd(
    slotId: Int,
    private val context: Context,
    val adDisplay: AdDisplay
) : CachedAd {

    /**
     * Created on first access through getRewardedAd or show, using the slot id and context given
     * at construction.
     */
    private val rewardedAd by lazy {
        RewardedAd(slotId, context)
    }

    internal fun getRewardedAd() = rewardedAd

    override fun isAvailable() = true

    override fun show(): AdDisplay {
        Logger.debug("MyTargetCachedRewardedAd - show() called")
        rewardedAd.show()
        return adDisplay
    }
}
