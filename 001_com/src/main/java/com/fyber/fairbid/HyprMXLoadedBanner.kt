/*
 * Presents a HyprMX banner view through the generic banner wrapper interface, reading its size
 * from the view's layout.
 */
package com.fyber.fairbid

import android.view.View
import android.view.ViewGroup
import com.fyber.fairbid.common.banner.BannerWrapper
import com.hyprmx.android.sdk.banner.HyprMXBannerView

class HyprMXLoadedBanner(private val bannerView: HyprMXBannerView) : BannerWrapper {

    override fun getRealBannerView(): View = bannerView

    override fun getAdWidth(): Int = bannerView.layoutParams?.width ?: ViewGroup.LayoutParams.WRAP_CONTENT

    override fun getAdHeight(): Int = bannerView.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT

    override fun destroyBanner(canBeReused: Boolean): Boolean = true

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {
    }

    override fun isUsingFullWidth(): Boolean = false

    override fun canRefresh(): Boolean = true

    override fun isViewAvailable(): Boolean = true
}
