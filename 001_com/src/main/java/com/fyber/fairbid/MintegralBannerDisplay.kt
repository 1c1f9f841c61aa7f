/*
 * Presents a loaded Mintegral banner through the banner wrapper interface. The banner view sits in
 * the frame the cached ad sized for it, so that frame is the view handed to the banner container;
 * destroying the banner releases the Mintegral view.
 */
package com.fyber.fairbid

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.fyber.fairbid.common.banner.BannerWrapper
import com.fyber.fairbid.internal.ActivityProvider
import com.mbridge.msdk.out.MBBannerView

internal class MintegralBannerDisplay(
    private val bannerView: MBBannerView,
    activityProvider: ActivityProvider,
    activity: Activity
) : BannerWrapper {

    override fun getRealBannerView(): View = bannerView.parent as? View ?: bannerView

    override fun getAdWidth() = ViewGroup.LayoutParams.WRAP_CONTENT

    override fun getAdHeight() = ViewGroup.LayoutParams.WRAP_CONTENT

    override fun destroyBanner(canBeReused: Boolean): Boolean {
        bannerView.release()
        return true
    }

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {}

    override fun isUsingFullWidth() = false

    override fun canRefresh() = true

    override fun isViewAvailable() = true
}
