/*
 * Adapts a HyBid banner view to BannerWrapper: the view itself is the real banner, both sizes are
 * left to the layout as WRAP_CONTENT, and destruction goes straight to the view.
 */
package com.fyber.fairbid

import android.view.View
import android.view.ViewGroup
import com.fyber.fairbid.common.banner.BannerWrapper
import net.pubnative.lite.sdk.views.HyBidAdView

class HyBidBannerWrapper(
    private val banAd: HyBidAdView
) : BannerWrapper {

    override fun getRealBannerView(): View {
        return banAd
    }

    override fun getAdHeight(): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }

    override fun getAdWidth(): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {
        // no-op
    }

    /**
     * The force flag is ignored; the view is destroyed on every call and true is always returned.
     */
    override fun destroyBanner(force: Boolean): Boolean {
        banAd.destroy()
        return true
    }

    override fun isUsingFullWidth(): Boolean {
        return false
    }

    override fun canRefresh(): Boolean {
        return true
    }

    override fun isViewAvailable(): Boolean {
        return true
    }
}
