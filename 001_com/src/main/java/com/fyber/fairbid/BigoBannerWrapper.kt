/*
 * Presents a Bigo banner through the generic banner wrapper interface, sized to the requested ad
 * size in dp converted to pixels.
 */
package com.fyber.fairbid

import android.view.View
import com.fyber.fairbid.common.banner.BannerWrapper
import com.fyber.fairbid.internal.utils.ScreenUtils
import sg.bigo.ads.api.AdSize
import sg.bigo.ads.api.BannerAd

class BigoBannerWrapper(
    private val bannerAd: BannerAd,
    private val adSize: AdSize,
    private val screenUtils: ScreenUtils
) : BannerWrapper {

    override fun getRealBannerView(): View = bannerAd.adView()

    override fun getAdWidth(): Int = screenUtils.dpToPx(adSize.width)

    override fun getAdHeight(): Int = screenUtils.dpToPx(adSize.height)

    override fun destroyBanner(canBeReused: Boolean): Boolean {
        bannerAd.destroy()
        return true
    }

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {
    }

    override fun isUsingFullWidth(): Boolean = false

    override fun canRefresh(): Boolean = true

    override fun isViewAvailable(): Boolean = true
}
