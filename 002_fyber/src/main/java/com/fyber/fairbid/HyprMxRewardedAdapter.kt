/*
 * Forwards HyprMX rewarded-ad show callbacks to the FairBid ad stored under the same placement
 * name in PlacementRegistry, and ignores callbacks for names it does not hold. Close and
 * display-error callbacks remove the placement from the adapter's active map and act only if it
 * was there. Start and reward callbacks only check that the placement is still active. A reward
 * recorded during playback is reported when the ad closes.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.placement.HyprMXRewardedShowListener
import com.hyprmx.android.sdk.placement.Placement

object HyprMxRewardedAdapter : HyprMXRewardedShowListener {
    val registry = PlacementRegistry

    override fun onAdClosed(placement: Placement, rewarded: Boolean) {
        val rewardedAd = registry.adsByPlacementName[placement.name] ?: return
        // Removing the entry makes close a terminal event: a repeated close, or an error after
        // close, finds nothing and sends nothing.
        if (rewardedAd.adapter.getActivePlacementsAndInstances().remove(placement.name) != null) {
            // The reward outcome comes from the flag set by onAdRewarded while the placement was
            // active.
            rewardedAd.adDisplay.rewardListener.set(rewardedAd.rewarded)
            rewardedAd.adDisplay.closeListener.set(true)
        }
    }

    override fun onAdDisplayError(placement: Placement, hyprMXError: HyprMXErrors) {
        val rewardedAd = registry.adsByPlacementName[placement.name] ?: return
        if (rewardedAd.adapter.getActivePlacementsAndInstances().remove(placement.name) != null) {
            rewardedAd.adDisplay.displayEventStream.sendEvent(
                DisplayResult(
                    DisplayResult.Error(
                        DisplayResult.ErrorType.INTERNAL_ERROR,
                        hyprMXError.toString(),
                        null
                    )
                )
            )
        }
    }

    override fun onAdStarted(placement: Placement) {
        val rewardedAd = registry.adsByPlacementName[placement.name] ?: return
        // This only reads the entry, so the placement stays active for the later close or error
        // callback.
        if (rewardedAd.adapter.getActivePlacementsAndInstances()[placement.name] != null) {
            rewardedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
        }
    }

    override fun onAdImpression(placement: Placement) {
    }

    override fun onAdRewarded(placement: Placement, rewardName: String, amount: Int) {
        val rewardedAd = registry.adsByPlacementName[placement.name] ?: return
        if (rewardedAd.adapter.getActivePlacementsAndInstances()[placement.name] != null) {
            rewardedAd.rewarded = true
        }
    }
}
