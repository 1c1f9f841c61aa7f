/*
 * When the offer wall closes, reports the close to analytics with the show start time and options.
 * It then passes the placement id to the listener held in the atomic reference.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.offerwall.OfferWallListener
import com.fyber.fairbid.ads.offerwall.ShowOptions

import java.util.concurrent.atomic.AtomicReference

internal class OfferWallCloseCallback(
    private val listener: AtomicReference<OfferWallListener>,
    private val analyticsReporter: AnalyticsReporter,
    private val startTime: Long,
    private val showOptions: ShowOptions
) : OfferWallCallback() {
    override fun onClose(placementId: String?, requestId: String) {
        analyticsReporter.reportOfferWallClose(
            startTime,
            showOptions,
            placementId,
            requestId
        )

        // The reference is read at close time, so a listener swapped in after construction gets
        // the call.
        listener.get().onClose(placementId)
    }
}
