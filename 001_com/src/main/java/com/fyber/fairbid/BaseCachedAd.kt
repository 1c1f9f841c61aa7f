/*
 * Completes the close and reward futures of a cached ad when it is dismissed, failing the reward
 * for rewarded ads whose close had not yet been signaled.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.mediation.abstr.CachedAd

internal abstract class BaseCachedAd(
    val adUnitId: String,
    val context: Context,
    val adDisplay: AdDisplay,
    val isRewarded: Boolean
) : CachedAd{

    fun onAdClosed() {
        // The reward is settled before close is set, so close observers find the reward outcome
        // already decided.
        if (isRewarded && !adDisplay.closeListener.isDone) {
            // Fail when rewarded and the close has not been yet signaled
            adDisplay.rewardListener.set(false)
        }

        adDisplay.closeListener.set(true)
    }
}
