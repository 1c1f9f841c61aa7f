/*
 * Presents an Amazon APS banner view through the generic banner wrapper interface, sized to the
 * bid's width and height in dp converted to pixels.
 */
package com.fyber.fairbid

import android.view.View
import com.amazon.device.ads.DTBAdView
import com.fyber.fairbid.common.banner.BannerWrapper
import com.fyber.fairbid.internal.utils.ScreenUtils

class AmazonBannerDisplay(
    private val dtbAdView: DTBAdView,
    private val width: Int,
    private val height: Int,
    private val screenUtils: ScreenUtils
) : BannerWrapper {

    override fun getRealBannerView(): View = dtbAdView

    override fun getAdWidth(): Int = screenUtils.dpToPx(width)

    override fun getAdHeight(): Int = screenUtils.dpToPx(height)

    override fun destroyBanner(canBeReused: Boolean): Boolean {
        dtbAdView.destroy()
        return true
    }

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {
    }

    override fun isUsingFullWidth(): Boolean = false

    override fun canRefresh(): Boolean = true

    override fun isViewAvailable(): Boolean = true
}
