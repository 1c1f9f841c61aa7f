/*
 * Exposes a loaded banner to the host banner framework. Its width and height come from the ad's
 * AdSize, converted to pixels with the view's context, and the view that gets displayed is the
 * AdView the ad was loaded into.
 */
package com.fyber.fairbid.sdk.mediation.adapter.nextgen

import android.view.View
import com.fyber.fairbid.common.banner.BannerWrapper
import com.google.android.libraries.ads.mobile.sdk.banner.AdView
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd

class NextGenBannerWrapper(
    private val adView: AdView,
    private val banner: BannerAd
) : BannerWrapper {
    override fun getAdWidth(): Int {
        return banner.adSize.getWidthInPixels(adView.context)
    }

    override fun getAdHeight(): Int {
        return banner.adSize.getHeightInPixels(adView.context)
    }

    override fun getRealBannerView(): View {
        return adView
    }

    /**
     * The flag is ignored; the view is destroyed and true is always returned.
     */
    override fun destroyBanner(flag: Boolean): Boolean {
        adView.destroy()
        return true
    }


    /**
     * The listener is dropped, so size changes are never reported through it.
     */
    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {
        // Do nothing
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
