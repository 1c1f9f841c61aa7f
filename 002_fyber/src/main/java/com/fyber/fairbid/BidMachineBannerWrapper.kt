/*
 * Adapts a BidMachine BannerView to the BannerWrapper contract, reporting its fixed size in pixels
 * and destroying the view on request.
 */
package com.fyber.fairbid

import android.view.View
import com.fyber.fairbid.common.banner.BannerWrapper
import com.fyber.fairbid.internal.utils.ScreenUtils
import io.bidmachine.banner.BannerSize
import io.bidmachine.banner.BannerView

internal class BidMachineBannerWrapper(
    val bannerView: BannerView,
    val bannerSize: BannerSize,
    val screenUtils: ScreenUtils
) : BannerWrapper {

    override fun getRealBannerView(): View = bannerView

    override fun canRefresh(): Boolean = true

    /**
     * Sizes come from bannerSize in dp and are converted to pixels through screenUtils, so the
     * reported values depend on the device density.
     */
    override fun getAdHeight(): Int = screenUtils.dpToPx(bannerSize.height)

    override fun getAdWidth(): Int = screenUtils.dpToPx(bannerSize.width)

    override fun isUsingFullWidth(): Boolean = false

    override fun isViewAvailable(): Boolean = true

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {}

    /**
     * The force flag is not consulted: the view is destroyed and true is returned in every case.
     */
    override fun destroyBanner(force: Boolean): Boolean {
        bannerView.destroy()
        return true
    }
}
