/*
 * Adapts an AdMob AdView to the BannerWrapper interface, so the rest of the mediation code can
 * size, show and destroy it. Sizes are read from the view's AdSize in pixels.
 */
package com.fyber.fairbid

import android.view.View
import com.fyber.fairbid.common.banner.BannerWrapper
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

class AdMobBannerWrapper(private val adView: AdView) : BannerWrapper {
    override fun getRealBannerView(): View = adView

    /**
     * Falls back to -2 when the view has no AdSize yet; the height getter below does the same.
     */
    override fun getAdWidth(): Int = adView.adSize?.getWidthInPixels(adView.context) ?: -2

    override fun getAdHeight(): Int = adView.adSize?.getHeightInPixels(adView.context) ?: -2

    /**
     * Reports success unconditionally once the AdView has been destroyed.
     */
    override fun destroyBanner(destroyedByTimeout: Boolean): Boolean {
        adView.destroy()
        return true
    }

    override fun canRefresh(): Boolean = true

    /**
     * Size changes are not forwarded, and the listener is not kept.
     */
    override fun setSizeChangeListener(sizeListener: BannerWrapper.OnSizeChangeListener?) {}

    override fun isUsingFullWidth(): Boolean = adView.adSize?.isFullWidth ?: false

    override fun isViewAvailable(): Boolean = true
}
