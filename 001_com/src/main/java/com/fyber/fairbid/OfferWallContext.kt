/*
 * Holds the context reference used by offer wall code. Of the constructor arguments, only
 * activityProvider is kept as a property, assigned in init.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Utils
import java.util.concurrent.atomic.AtomicReference

internal class OfferWallContext(
        clockHelper: Utils.ClockHelper,
        offerWallListener: AtomicReference<*>,
        offerWallAnalyticsReporter: OfferWallTracker,
        activityProvider: ContextReference,
        odtHandler: OdtIdRequester
    ) {
    val activityProvider : ContextReference
    init {
        this.activityProvider = activityProvider

    }
}
