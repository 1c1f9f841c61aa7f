/*
 * Places a banner view into the caller-supplied view group and later detaches it from whatever
 * parent it has at that time. Showing the banner needs no extra work here.
 */
package com.fyber.fairbid

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.FrameLayout

/**
 * Adds the banner view to the given user view group and removes it from its parent again.
 */
class BannerViewContainer(val userView: ViewGroup) : PopupContainer {
    override fun addToUserView(
        internalBannerView: BannerView2,
        activity: Activity,
    ) {
        // Both dimensions are MATCH_PARENT, so the banner is offered the whole user view. The
        // horizontal-centre gravity only takes effect if userView lays out children the way a
        // FrameLayout does.
        val wrapParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        wrapParams.gravity = Gravity.CENTER_HORIZONTAL
        userView.addView(internalBannerView, wrapParams)
    }

    /**
     * Removal goes through the view's current parent, which need not be userView. A parent that is
     * null or is not a ViewManager leaves the view where it is.
     */
    override fun removeFromUserView(internalBannerView: BannerView2) {
        (internalBannerView as View).parent.let { parentView ->
            val parentViewManager = parentView as? ViewManager
            parentViewManager?.removeView(internalBannerView)
        }
    }

    override fun onBannerViewShown(internalBannerView: BannerView2) {
        // do nothing
    }
}
