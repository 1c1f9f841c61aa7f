/*
 * Presents an AdMob `AdView` through the generic banner wrapper interface, reading its size from
 * the view's `adSize`.
 */
package com.fyber.fairbid

import android.view.View
import android.view.ViewGroup
import com.fyber.fairbid.common.banner.BannerWrapper
import com.google.android.gms.ads.AdView

class AdMobBannerWrapper(
    private val adView: AdView
) : BannerWrapper {

    override fun getRealBannerView(): View {
        return adView
    }

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {
    }

    override fun isUsingFullWidth(): Boolean {
        return adView.adSize?.isFullWidth ?: false
    }

    override fun canRefresh(): Boolean {
        return true
    }

    override fun getAdWidth(): Int {
        // When `adSize` is null, width and height fall back to WRAP_CONTENT (-2) instead of a
        // pixel value.
        return adView.adSize?.getWidthInPixels(adView.context) ?: ViewGroup.LayoutParams.WRAP_CONTENT
    }

    override fun getAdHeight(): Int {
        return adView.adSize?.getHeightInPixels(adView.context) ?: ViewGroup.LayoutParams.WRAP_CONTENT
    }

    override fun isViewAvailable(): Boolean {
        return true
    }

    override fun destroyBanner(canBeReused: Boolean): Boolean {
        // The view is always destroyed and `true` returned, whatever `canBeReused` says.
        adView.destroy()
        return true
    }
}
