/*
 * Wraps a loaded Google Mobile Ads native ad as a NativeCachedAd for a FairBid placement. The
 * listener receives this class's AdDisplay at construction, so its callbacks report into the same
 * display that show() returns. show() sends no events itself, and isAvailable() is always true.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.nativead.internal.InternalNativeAd
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.mediation.abstr.NativeCachedAd
import com.google.android.gms.ads.nativead.NativeAd

internal class GmaNativeCachedAd(
    gmaNativeAd: NativeAd,
    fairBidPlacementId: String,
    listener: AdMobNativeAdListener
) : NativeCachedAd {

    val display: AdDisplay = AdDisplay.newBuilder()
        .supportsBillableImpressionCallback(true)
        .build()

    val internalNativeAd: GoogleBaseNativeAd

    init {
        listener.adDisplay = display

        internalNativeAd = GoogleBaseNativeAd(gmaNativeAd, fairBidPlacementId)
    }

    override val nativeAd: InternalNativeAd get() = internalNativeAd

    override fun show(): AdDisplay = display

    override fun isAvailable(): Boolean = true
}
