/*
 * Presents an InMobi banner, inside the frame it was loaded in, through the generic banner wrapper
 * interface, reading its size from the banner's layout.
 */
package com.fyber.fairbid

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.fyber.fairbid.common.banner.BannerWrapper
import com.inmobi.ads.InMobiBanner

class InMobiBannerDisplay(
    private val banner: InMobiBanner,
    private val bannerFrame: FrameLayout
) : BannerWrapper {

    override fun getRealBannerView(): View = bannerFrame

    override fun getAdWidth(): Int = banner.layoutParams?.width ?: ViewGroup.LayoutParams.WRAP_CONTENT

    override fun getAdHeight(): Int = banner.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT

    override fun destroyBanner(canBeReused: Boolean): Boolean {
        banner.destroy()
        bannerFrame.removeAllViews()
        return true
    }

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {
    }

    override fun isUsingFullWidth(): Boolean = false

    override fun canRefresh(): Boolean = true

    override fun isViewAvailable(): Boolean = true
}
