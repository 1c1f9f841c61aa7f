/*
 * Puts a banner inside a view group supplied by the app and removes it again. attach fills the
 * group's width and height, centered horizontally, while detach removes the banner from whatever
 * parent it has.
 */
package com.fyber.fairbid

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.FrameLayout

class UserViewPopupContainer(val userView: ViewGroup) :
    PopupContainer {
    override fun attachBannerView(internalBannerView: BannerView2, activity: Activity) {
        userView.addView(
            internalBannerView as View, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
        )
    }

    override fun detachBannerView(internalBannerView: BannerView2) {
        (internalBannerView as View).parent.let {
            // If the view has no parent, or its parent is not a ViewManager, detach does nothing.
            val isViewManager = it is ViewManager
            (if (isViewManager) it as ViewManager else null)?.removeView(internalBannerView)
        }
    }

    override fun onBannerViewCreated(internalBannerView: BannerView2) {}
}
