/*
 * Runs once the winning network for a placement show is known. A non-null result makes that
 * adapter show its ad, arms the display timeout and binds the display to the owner; a null result
 * binds the fallback display or, with none, emits a NO_FILL not-ready error.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.NetworkResult

class PlacementShowHandler(
    private val owner: PlacementShowController,
    private val networkIndex: Int,
    private val onShown: () -> Unit,
    private val fallbackDisplay: AdDisplay?,
    private val resultCallback: (DisplayResult) -> Unit
) : (NetworkResult?) -> Unit {
    override fun invoke(result: NetworkResult?) {
        if (result != null) {
            // A result without a started adapter throws instead of reporting a display failure.
            val adapter = result.networkAdapter
                ?: throw IllegalStateException("PlacementShow - attempting to show an ad on a network that was not started successfully")

            onShown()

            Logger.info("PlacementShow - Winner - Network: ${adapter.marketingName}")

            Logger.info("PlacementShow - calling network show on adapter: ${adapter.marketingName}")

            val model = result.networkModel

            adapter.show(
                model.adType,
                model.instanceId,
                owner
            ).let { display ->
                owner.startDisplayTimeout(model, networkIndex, display)
                owner.bindDisplay(display)
            }
        } else {
            // There was no ad to show,
            // so we pass the fallback adDisplay if it exists, or not ready error if it doesn't
            Logger.debug("PlacementShow - No available fallback to show")
            // also returns the fallback itself, so the error branch after ?: runs only when
            // fallbackDisplay is null.
            fallbackDisplay?.also {
                owner.bindDisplay(it)
            } ?: DisplayResult(
                DisplayResult.Error(
                    DisplayResult.ErrorType.NOT_READY,
                    "No fill for this request", RequestFailure.NO_FILL
                )
            ).also {
                // The no-fill result goes both to the placement's display stream and to
                // resultCallback, which is called only on this path.
                owner.placementAdDisplay.displayEventStream.sendEvent(it)
                resultCallback(it)
            }
        }
    }
}
