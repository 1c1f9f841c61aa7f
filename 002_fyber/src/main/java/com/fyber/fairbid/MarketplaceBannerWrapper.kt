/*
 * Adapts a nullable MarketplaceBannerAd and its centered container to BannerWrapper. The container
 * is the view handed out, while size, refresh and destroy calls go to the marketplace banner. When
 * that banner is null, they fall back to 0, false or nothing.
 */
package com.fyber.fairbid

import android.view.View
import com.fyber.fairbid.common.banner.BannerWrapper
import com.fyber.marketplace.fairbid.bridge.MarketplaceBannerAd

/**
 * This class serves merely as a wrapper for [MarketplaceBannerAd].
 */
internal class MarketplaceBannerWrapper(
    private val marketplaceBanner: MarketplaceBannerAd?,
    private val bannerContainerView: CenteredFrameLayout
) : BannerWrapper {

    override fun getRealBannerView(): View = bannerContainerView

    override fun getAdHeight(): Int = marketplaceBanner?.adHeight ?: 0

    override fun getAdWidth(): Int = marketplaceBanner?.adWidth ?: 0

    /**
     * Returns true even when no banner exists; destroyView is not read.
     */
    override fun destroyBanner(destroyView: Boolean): Boolean {
        marketplaceBanner?.destroy()
        return true
    }

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {
        sizeChangeListener = listener
    }

    @JvmField
    var sizeChangeListener: BannerWrapper.OnSizeChangeListener? = null

    override fun isUsingFullWidth(): Boolean = true

    override fun canRefresh(): Boolean = marketplaceBanner?.canRefresh() ?: false

    override fun isViewAvailable(): Boolean = marketplaceBanner != null
}
