/*
 * Wraps a loaded Vungle interstitial, held in the base class's value, so the mediation layer can
 * check it and play it through one AdDisplay.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.vungle.ads.AdConfig
import com.vungle.ads.InterstitialAd

class VungleCachedInterstitialAd(
    val context: Context,
    val instanceId: String,
    val globalConfig: AdConfig,
    private val vungleAdApiWrapper: VungleAdApiWrapper,
    val adDisplay: AdDisplay = AdDisplay.newBuilder().supportsBillableImpressionCallback(true).build()
) : CachedAdBase() {
    var currentPlacement: String? = null
    var markup: String? = null

    override fun show(): AdDisplay {
        Logger.debug("VungleCachedInterstitialAd - show() called")
        val display = adDisplay
        // isAvailable is false when ad is null or canPlayAd is false. In that case show sends
        // NOT_READY on the returned stream instead of playing.
        if (!isAvailable()) {
            display.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        } else {
            (value as InterstitialAd?)?.play()
        }

        return display
    }

    override fun isAvailable(): Boolean = (value as InterstitialAd?)?.canPlayAd() == true
}
