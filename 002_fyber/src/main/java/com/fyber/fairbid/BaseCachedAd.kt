/*
 * Base for cached ads that passes click, billable-impression and close signals into the shared
 * AdDisplay, so code waiting on its streams and listeners is told of them.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.mediation.abstr.CachedAd

abstract class BaseCachedAd @JvmOverloads constructor(
    val adUnitId: String,
    context: Context,
    val adDisplay: AdDisplay,
    val requiresReward: Boolean = false
) : CachedAd, AdLifecycle {

    final override fun onClick() {
        adDisplay.clickEventStream.sendEvent(true)
    }

    open fun markBillableImpression() {
        adDisplay.billableImpressionListener.set(true)
    }

    fun onClose() {
        // A repeat onClose skips the reward step, because the first call has already set
        // closeListener.
        if (requiresReward && !adDisplay.closeListener.isDone) {
            adDisplay.rewardListener.set(false)
        }
        adDisplay.closeListener.set(true)
    }
}
