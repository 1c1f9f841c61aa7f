/*
 * Adapts a HyBidAdView to the BannerWrapper interface. The view sizes itself with WRAP_CONTENT in
 * both directions, and full width, refresh and availability each return a fixed answer.
 */
package com.fyber.fairbid

import android.view.View
import android.widget.FrameLayout
import com.fyber.fairbid.common.banner.BannerWrapper
import net.pubnative.lite.sdk.views.HyBidAdView

internal class HyBidBannerWrapper(private val banAd: HyBidAdView) : BannerWrapper {

    override fun getRealBannerView(): View = banAd

    override fun getAdHeight() = FrameLayout.LayoutParams.WRAP_CONTENT

    override fun getAdWidth() = FrameLayout.LayoutParams.WRAP_CONTENT

    override fun destroyBanner(force: Boolean): Boolean {
        // The force argument is ignored: the view is destroyed and true is returned every time.
        banAd.destroy()
        return true
    }

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {}

    override fun isUsingFullWidth() = false

    override fun canRefresh() = true

    override fun isViewAvailable() = true
}
