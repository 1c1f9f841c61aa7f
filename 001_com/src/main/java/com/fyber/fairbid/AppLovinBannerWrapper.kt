/*
 * Presents an AppLovin banner view through the generic banner wrapper interface, reading its size
 * from the view's layout.
 */
package com.fyber.fairbid

import android.view.View
import android.view.ViewGroup
import com.applovin.adview.AppLovinAdView
import com.fyber.fairbid.common.banner.BannerWrapper

class AppLovinBannerWrapper(private val adView: AppLovinAdView) : BannerWrapper {

    override fun getRealBannerView(): View = adView

    /**
     * getAdWidth and getAdHeight report the layout params as they stand, so before the view has
     * layout params both give WRAP_CONTENT, and a MATCH_PARAMS or WRAP_CONTENT value passes
     * through as that constant rather than as pixels.
     */
    override fun getAdWidth(): Int = adView.layoutParams?.width ?: ViewGroup.LayoutParams.WRAP_CONTENT

    override fun getAdHeight(): Int = adView.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT

    /**
     * The AppLovin view is destroyed whatever canBeReused says, and true is always returned.
     */
    override fun destroyBanner(canBeReused: Boolean): Boolean {
        adView.destroy()
        return true
    }

    /**
     * The listener is not kept, so no size changes are ever reported.
     */
    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {
    }

    override fun isUsingFullWidth(): Boolean = false

    override fun canRefresh(): Boolean = true

    override fun isViewAvailable(): Boolean = true
}
