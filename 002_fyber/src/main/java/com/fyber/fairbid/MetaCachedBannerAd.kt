/*
 * Presents an already loaded banner view as a cached ad: show() wraps the view in
 * MetaBannerWrapper and sends it as a DisplayResult on the display stream.
 */
package com.fyber.fairbid

import com.facebook.ads.AdView
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger

class MetaCachedBannerAd(val bannerAd: AdView, val adDisplay: AdDisplay) : MetaCachedAd() {

    override fun show(): AdDisplay {
        Logger.debug("MetaCachedBannerAd - onShow() called")
        adDisplay.displayEventStream.sendEvent(DisplayResult(MetaBannerWrapper(bannerAd)))
        return adDisplay
    }

    /**
     * Always reports available; nothing here tracks whether the banner was already shown.
     */
    override fun isAvailable(): Boolean {
        return true
    }
}
