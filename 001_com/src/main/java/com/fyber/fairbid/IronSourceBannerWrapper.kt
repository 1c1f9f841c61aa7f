/*
 * Presents an ironSource demand-only banner layout for one instance through the generic banner
 * wrapper interface, reading its size from the layout.
 */
package com.fyber.fairbid

import android.view.View
import android.view.ViewGroup
import com.fyber.fairbid.common.banner.BannerWrapper
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout

class IronSourceBannerWrapper(
    private val bannerLayout: ISDemandOnlyBannerLayout,
    instance: String
) : BannerWrapper {

    override fun getRealBannerView(): View = bannerLayout

    override fun getAdWidth(): Int = bannerLayout.layoutParams?.width ?: ViewGroup.LayoutParams.WRAP_CONTENT

    override fun getAdHeight(): Int = bannerLayout.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT

    override fun destroyBanner(canBeReused: Boolean): Boolean = true

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {
    }

    override fun isUsingFullWidth(): Boolean = false

    override fun canRefresh(): Boolean = true

    override fun isViewAvailable(): Boolean = bannerLayout.bannerView != null
}
