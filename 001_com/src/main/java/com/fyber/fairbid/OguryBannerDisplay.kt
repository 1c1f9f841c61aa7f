/*
 * Presents a loaded Ogury banner view through the banner wrapper interface, at the size of its
 * OguryBannerAdSize converted from dp to pixels.
 */
package com.fyber.fairbid

import android.view.View
import android.view.ViewGroup
import com.fyber.fairbid.common.banner.BannerWrapper
import com.ogury.ad.OguryBannerAdView

internal class OguryBannerDisplay(private val bannerAd: OguryBannerAdView) : BannerWrapper {

    private val density get() = bannerAd.resources.displayMetrics.density

    override fun getRealBannerView(): View = bannerAd

    override fun getAdWidth() = (bannerAd.adSize.width * density).toInt()

    override fun getAdHeight() = (bannerAd.adSize.height * density).toInt()

    override fun destroyBanner(canBeReused: Boolean): Boolean {
        (bannerAd.parent as? ViewGroup)?.removeView(bannerAd)
        return true
    }

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {}

    override fun isUsingFullWidth() = false

    override fun canRefresh() = true

    override fun isViewAvailable() = true
}
