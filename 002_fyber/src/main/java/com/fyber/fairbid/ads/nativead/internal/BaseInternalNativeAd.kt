/*
 * Handles the behavior all native ads share, built around a reporting context that is set after a
 * fill. With a context, impressionData is built from the winning network result, its pricing value
 * and the user session tracker. Without one, it is a generic native-placement value. destroy()
 * runs only once per instance: it reports through the mediation event reporter if a context
 * exists, clears that context, and then calls the subclass's onDestroy().
 */
package com.fyber.fairbid.ads.nativead.internal

import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.PlacementType
import com.fyber.fairbid.ads.nativead.NativeAdListener
import com.fyber.fairbid.ads.nativead.NativeAdView
import com.fyber.fairbid.ImpressionDataFactory
import com.fyber.fairbid.ImpressionDataFactory2
import com.fyber.fairbid.MediationEventReporter
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.sdk.session.UserSessionTracker

internal abstract class BaseInternalNativeAd : InternalNativeAd {

    override var adListener: NativeAdListener? = null

    override var reportingContext: NativeAdReportingContext? = null
    /**
     * This flag is never reset, so once destroy() has run, later calls do nothing.
     */
    private var isDestroyed = false

    override val requiredNativeAdAssets: Set<NativeAdAsset>?
        get() = null

    override fun setReportingContextInternal(ctx: NativeAdReportingContext?) {
        reportingContext = ctx
    }

    override val impressionData: ImpressionData
        get() {
            val reportingContext = this.reportingContext
            return if (reportingContext != null) {
                val winner = reportingContext.winner
                ImpressionDataFactory.createImpressionData(winner, winner.pricingValue, FairBidInternal.serviceLocator.userSessionTracker.value as UserSessionTracker)
            } else {
                ImpressionDataFactory2.create(PlacementType.NATIVE)
            }
        }

    override fun collectMissingPublisherAssets(view: NativeAdView): List<NativeAdAsset>? = null

    override fun destroy() {
        // Repeat calls return here, so the destroy report and onDestroy() run once per instance.
        if (isDestroyed) {
            return
        }
        isDestroyed = true
        val reportingContext = reportingContext
        if (reportingContext != null) {
            (FairBidInternal.mediationEventReporter() as MediationEventReporter).reportAdDestroy(
                reportingContext.mediationRequest,
                null,
                reportingContext.networkModel
            )
            // After the context is cleared, impressionData falls back to the generic native value,
            // and a second destroy report cannot run.
            setReportingContextInternal(null)
        }
        onDestroy()
    }
}
