/*
 * Function object that tells the banner's listener, if one is set, that the placement was shown,
 * passing the banner's impression data.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.banner.BannerView

internal class ShowBannerTask(
    private val bannerView: BannerView,
    private val placementId: String
) : () -> Unit {
    override fun invoke() {
        bannerView.bannerListener?.onShow(
            placementId,
            bannerView.getImpressionData()
        )
    }
}
