/*
 * Presents a loaded Unity Ads BannerView through the banner wrapper interface, at the banner's
 * size converted from dp to pixels; destroying it destroys the Unity banner.
 */
package com.fyber.fairbid

import android.view.View
import com.fyber.fairbid.common.banner.BannerWrapper
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.unity3d.services.banners.BannerView

internal class UnityBannerWrapper(
    private val bannerView: BannerView,
    private val screenUtils: ScreenUtils
) : BannerWrapper {

    override fun getRealBannerView(): View = bannerView

    override fun getAdWidth() = screenUtils.dpToPx(bannerView.size.width)

    override fun getAdHeight() = screenUtils.dpToPx(bannerView.size.height)

    override fun destroyBanner(canBeReused: Boolean): Boolean {
        bannerView.destroy()
        return true
    }

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {}

    override fun isUsingFullWidth() = false

    override fun canRefresh() = true

    override fun isViewAvailable() = true
}
