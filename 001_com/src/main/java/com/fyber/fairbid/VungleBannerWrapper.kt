/*
 * Presents a loaded Vungle BannerAd through the banner wrapper interface: the banner's view, at
 * its ad size converted from dp to pixels; destroying it finishes the Vungle ad.
 */
package com.fyber.fairbid

import android.view.View
import com.fyber.fairbid.common.banner.BannerWrapper
import com.vungle.ads.BannerAd

internal class VungleBannerWrapper(private val bannerAd: BannerAd) : BannerWrapper {

    private val density get() = bannerAd.bannerView.resources.displayMetrics.density

    override fun getRealBannerView(): View = bannerAd.bannerView

    override fun getAdWidth() = (bannerAd.adSize.width * density).toInt()

    override fun getAdHeight() = (bannerAd.adSize.height * density).toInt()

    override fun destroyBanner(canBeReused: Boolean): Boolean {
        bannerAd.finishAd()
        return true
    }

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {}

    override fun isUsingFullWidth() = false

    override fun canRefresh() = true

    override fun isViewAvailable() = true
}
