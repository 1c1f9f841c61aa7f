/*
 * Wraps a loaded Bigo banner so that it can be shown later. show sends its outcome on adDisplay's
 * event stream and returns that same adDisplay in both cases. When the banner has not expired,
 * show sends a DisplayResult holding a BigoBannerDisplay and attaches an interaction listener.
 * When it has expired, show sends EXPIRED. Availability depends only on the banner's expiry flag.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.abstr.CachedAd
import sg.bigo.ads.api.BannerAd

class BigoCachedBannerAd(
    val bannerAd: BannerAd,
    val bannerSize: sg.bigo.ads.api.AdSize,
    val screenUtils: ScreenUtils,
    val adDisplay: AdDisplay
) : CachedAd {

    val logTag = "BigoAdsCachedInterstitialAd"

    override fun isAvailable() = !bannerAd.isExpired

    override fun show(): AdDisplay {
        fun logAndSendEvent(msg: String, displayResult: DisplayResult) {
            Logger.debug("$logTag - $msg")
            adDisplay.displayEventStream.sendEvent(displayResult)
        }

        Logger.debug("$logTag - show()")

        if (isAvailable()) {
            val adDisplayResult = BigoBannerDisplay(
                bannerAd = bannerAd,
                bannerSize = bannerSize,
                screenUtils = screenUtils
            )

            // The listener reports the banner's interactions to the same adDisplay that receives
            // the display result.
            bannerAd.adInteractionListener = BigoBannerInteractionListener(adDisplay)
            adDisplay.displayEventStream.sendEvent(DisplayResult(adDisplayResult))
        } else {
            logAndSendEvent("ad is expired", DisplayResult.EXPIRED)
        }

        return adDisplay
    }
}
