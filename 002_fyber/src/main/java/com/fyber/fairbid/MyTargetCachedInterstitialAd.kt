/*
 * Holds a myTarget interstitial for one slot and shows it on request, returning the AdDisplay it
 * was built with.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.Logger
import com.my.target.ads.InterstitialAd

internal class MyTargetCachedInterstitialAd(
    slotId: Int,
    private val context: Context,
    val adDisplay: AdDisplay
) : CachedAd4() {

    /**
     * Created on first access, through either getInterstitialAd or show.
     */
    private val interstitialAd by lazy { InterstitialAd(slotId, context) }

    internal fun getInterstitialAd() = interstitialAd

    override fun show(): AdDisplay {
        Logger.debug("MyTargetCachedInterstitialAd - show() called")
        return adDisplay.also { interstitialAd.show() }
    }

    override fun isAvailable() = true
}
