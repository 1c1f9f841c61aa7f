/*
 * Passes HyprMX rewarded display callbacks to the ad session stored in PlacementRegistry under the
 * placement's name, and ignores names that have no session. An ad start reports display success,
 * and a reward marks the session as rewarded; both keep the session registered. A display error or
 * a close removes the session, so the session's AdDisplay receives only the first of these two end
 * callbacks.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.placement.HyprMXRewardedShowListener
import com.hyprmx.android.sdk.placement.Placement

object HyprMxRewardedListener : HyprMXRewardedShowListener {
    private val placementRegistry = PlacementRegistry

    override fun onAdStarted(placement: Placement) {
        val session = placementRegistry.adsByPlacement[
            placement.name
        ] ?: return

        if (placementRegistry.adsByPlacement[placement.name] != null) {
            session.adDisplay.displayEventStream.sendEvent(
                DisplayResult.SUCCESS
            )
        }
    }

    override fun onAdDisplayError(placement: Placement, hyprMXError: HyprMXErrors) {
        val session = placementRegistry.adsByPlacement[
            placement.name
        ] ?: return

        // Because the entry is removed here, an error and a close for the same placement cannot
        // both reach the session.
        if (placementRegistry.adsByPlacement.remove(placement.name) != null) {
            session.adDisplay.displayEventStream.sendEvent(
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

    /**
     * Impressions send no event to the session.
     */
    override fun onAdImpression(placement: Placement) { }

    override fun onAdRewarded(placement: Placement, rewardName: String, amount: Int) {
        val session = placementRegistry.adsByPlacement[
            placement.name
        ] ?: return

        if (placementRegistry.adsByPlacement[placement.name] != null) {
            session.rewarded = true
        }
    }

    override fun onAdClosed(placement: Placement, closeWithReward: Boolean) {
        val session = placementRegistry.adsByPlacement[
            placement.name
        ] ?: return

        if (placementRegistry.adsByPlacement.remove(placement.name) != null) {
            // The reward listener gets the session's own rewarded flag rather than
            // closeWithReward, so it is true only if onAdRewarded ran before the close.
            session.adDisplay.rewardListener.set(session.rewarded)
            session.adDisplay.closeListener.set(true)
        }
    }
}
