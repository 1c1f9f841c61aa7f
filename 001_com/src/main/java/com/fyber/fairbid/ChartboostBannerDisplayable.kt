/*
 * Presents a Chartboost banner through the generic banner wrapper interface, sized to the banner's
 * dp size converted to pixels.
 */
package com.fyber.fairbid

import android.view.View
import com.chartboost.sdk.ads.Banner
import com.fyber.fairbid.common.banner.BannerWrapper
import com.fyber.fairbid.internal.utils.ScreenUtils

class ChartboostBannerDisplayable(
    private val banner: Banner,
    private val screenUtils: ScreenUtils
) : BannerWrapper {

    override fun getRealBannerView(): View = banner

    override fun getAdWidth(): Int = screenUtils.dpToPx(banner.bannerWidth)

    override fun getAdHeight(): Int = screenUtils.dpToPx(banner.bannerHeight)

    override fun destroyBanner(canBeReused: Boolean): Boolean = true

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {
    }

    override fun isUsingFullWidth(): Boolean = false

    override fun canRefresh(): Boolean = true

    override fun isViewAvailable(): Boolean = true
}
