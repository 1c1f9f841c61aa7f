/*
 * Bundles the collaborators that offer wall code needs, sharing the listener through an
 * AtomicReference and exposing the context reference as its ActivityProvider.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.offerwall.OfferWallListener
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Utils

import java.util.concurrent.atomic.AtomicReference

internal class OfferWallDependencies(
    val clockHelper: Utils.ClockHelper,
    val offerWallListener: AtomicReference<OfferWallListener?>,
    val analyticsReporter: AnalyticsReporter,
    contextReference: ContextReference,
    val odtHandler: OdtAnalyticsTracker
) {
    /**
     * Same object as contextReference, typed as an ActivityProvider.
     */
    val activityProvider: ActivityProvider = contextReference
}
