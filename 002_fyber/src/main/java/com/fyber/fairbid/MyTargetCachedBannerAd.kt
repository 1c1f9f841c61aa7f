/*
 * Supplies a myTarget banner as a cached fullscreen-style ad. show posts the banner view, wrapped
 * in MyTargetBannerWrapper, as the display result. Availability is always reported as true.
 */
package com.fyber.fairbid

import android.content.Context

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.my.target.ads.MyTargetView

internal class MyTargetCachedBannerAd(
    private val slotId: Int,
    private val context: Context,
    private val screenUtils: ScreenUtils,
    private val adDisplay: AdDisplay
) : CachedBannerFullscreen() {

    /**
     * Built lazily on the first show, once per instance. It uses 728x90 on tablets and 320x50
     * otherwise, with automatic refresh turned off.
     */
    private val bannerView by lazy {
        MyTargetView(context).apply {
            setSlotId(slotId)

            adSize =
                if (screenUtils.isTablet())
                    MyTargetView.AdSize.ADSIZE_728x90
                else
                    MyTargetView.AdSize.ADSIZE_320x50

            setRefreshAd(false)
        }
    }

    override fun show(): AdDisplay {
        Logger.debug("MyTargetCachedBannerAd - onShow() called")
        adDisplay.displayEventStream.sendEvent(DisplayResult(MyTargetBannerWrapper(bannerView)))
        return adDisplay
    }

    override fun isAvailable() = true
}
