/*
 * Wraps a loaded Pangle native ad as a NativeCachedAd for a FairBid placement. The ad's interaction
 * listener reports into this class's AdDisplay, which show() returns; isAvailable() is always true.
 */
package com.fyber.fairbid

import android.content.Context
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd
import com.fyber.fairbid.ads.nativead.internal.InternalNativeAd
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.mediation.abstr.NativeCachedAd

internal class PangleNativeCachedAd(
    pagNativeAd: PAGNativeAd,
    fairBidPlacementId: String,
    context: Context
) : NativeCachedAd {

    private val display: AdDisplay = AdDisplay.newBuilder()
        .supportsBillableImpressionCallback(true)
        .build()

    override val nativeAd: InternalNativeAd =
        PangleNativeAd(pagNativeAd, PangleAdDisplayListener(display), fairBidPlacementId, context)

    override fun show(): AdDisplay = display

    override fun isAvailable(): Boolean = true
}
