/*
 * Presents a loaded Pangle banner through the banner wrapper interface: the banner's view, at the
 * banner's size converted from dp to pixels; destroying it destroys the Pangle ad.
 */
package com.fyber.fairbid

import android.view.View
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.fyber.fairbid.common.banner.BannerWrapper
import com.fyber.fairbid.internal.utils.ScreenUtils

internal class PangleBannerDisplay(
    private val bannerAd: PAGBannerAd,
    private val screenUtils: ScreenUtils
) : BannerWrapper {

    override fun getRealBannerView(): View = bannerAd.bannerView

    override fun getAdWidth() = screenUtils.dpToPx(bannerAd.bannerSize.width)

    override fun getAdHeight() = screenUtils.dpToPx(bannerAd.bannerSize.height)

    override fun destroyBanner(canBeReused: Boolean): Boolean {
        bannerAd.destroy()
        return true
    }

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {}

    override fun isUsingFullWidth() = false

    override fun canRefresh() = true

    override fun isViewAvailable() = true
}
