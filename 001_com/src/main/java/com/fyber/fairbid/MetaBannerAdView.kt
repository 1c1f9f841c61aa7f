/*
 * Presents a loaded Meta AdView through the banner wrapper interface. A Meta banner spans the full
 * width at the height of its AdSize, so the view is laid out MATCH_PARENT by WRAP_CONTENT.
 */
package com.fyber.fairbid

import android.view.View
import android.view.ViewGroup
import com.facebook.ads.AdView
import com.fyber.fairbid.common.banner.BannerWrapper

internal class MetaBannerAdView(private val adView: AdView) : BannerWrapper {

    override fun getRealBannerView(): View = adView

    override fun getAdWidth() = ViewGroup.LayoutParams.MATCH_PARENT

    override fun getAdHeight() = ViewGroup.LayoutParams.WRAP_CONTENT

    override fun destroyBanner(canBeReused: Boolean): Boolean {
        adView.destroy()
        return true
    }

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {}

    override fun isUsingFullWidth() = true

    override fun canRefresh() = true

    override fun isViewAvailable() = true
}
