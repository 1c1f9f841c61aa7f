/*
 * Holds a Vungle InterstitialAd and plays it on show. When no playable ad is held, it reports
 * NOT_READY through adDisplay instead.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.vungle.ads.AdConfig
import com.vungle.ads.InterstitialAd

internal class VungleCachedInterstitialAd(
    val vungleContext: Context,
    val vungleInstanceId: String,
    val globalConfig: AdConfig,
    val vungleAdApiWrapper: DefaultHolder,
    val adDisplay: AdDisplay
) : CachedAdHolder<InterstitialAd>() {

    var markup: String? = null

    override fun show(): AdDisplay {
        Logger.debug("VungleCachedInterstitialAd - show() called")
        // The ad counts as unavailable when value is null or canPlayAd is false. Either way the
        // same adDisplay is returned, so callers see the outcome only through its event streams.
        if (!isAvailable()) {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        } else {
            value?.play()
        }
        return adDisplay
    }

    override fun isAvailable(): Boolean =
        value?.canPlayAd() == true
}
