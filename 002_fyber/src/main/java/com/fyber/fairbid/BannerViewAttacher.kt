/*
 * Places a banner over an activity's content in a wrap-content frame layout and places it again
 * whenever the decor view's width changes. attachBanner stores the banner and a weak activity
 * reference, registers this object as a layout listener on the decor view, and adds the view.
 * onLayoutChange uses that stored pair to remove the banner and call attachBanner again. It first
 * unregisters the listener so the re-registration does not stack. detachBanner removes both the
 * view and the listener.
 */
package com.fyber.fairbid

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.FrameLayout
import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.internal.InsetCompat
import com.fyber.fairbid.internal.Logger
import java.lang.ref.WeakReference

/**
 * Attaches the given [BannerView2] to the activity's content and attaches it again
 * when the width of the activity's decor view changes.
 */
internal class BannerViewAttacher(
    private val bannerOptions: InternalBannerOptions
) : PopupContainer, View.OnLayoutChangeListener {
    private var bannerView: BannerView2? = null
    /**
     * This is held weakly so the attacher does not keep the activity alive, and every use handles
     * it having been cleared.
     */
    private var activityRef: WeakReference<Activity>? = null

    override fun attachBanner(
        internalBannerView: BannerView2,
        activity: Activity
    ) {
        this.bannerView = internalBannerView
        this.activityRef = WeakReference(activity)
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // The configured vertical position is combined with horizontal centering, so a position of
        // Gravity.BOTTOM yields bottom-center.
        layoutParams.gravity = bannerOptions.position or Gravity.CENTER_HORIZONTAL
        val isDisplayCutoutShortEdges = InsetCompat.isLayoutInDisplayCutoutShortEdges(activity.window)
        activity.window.decorView.addOnLayoutChangeListener(this)
        // The top inset margin applies only when the window lays out into the short-edge cutout
        // and the position is exactly TOP. It keeps the banner below the cutout; a position
        // combining TOP with other flags fails the equality test.
        if (isDisplayCutoutShortEdges && bannerOptions.position == Gravity.TOP) {
            val rootView = activity.window.decorView.rootView
            layoutParams.setMargins(0, InsetCompat.getTopInset(rootView), 0, 0)
        }

        activity.addContentView(internalBannerView, layoutParams)
    }

    override fun detachBanner(internalBannerView: BannerView2) {
        val parentView = internalBannerView.parent
        // If the banner has no parent, nothing is removed and the layout listener also stays
        // registered.
        parentView?.let {
            (it as ViewManager).removeView(internalBannerView)
            activityRef?.get()?.window?.decorView?.removeOnLayoutChangeListener(this)
        }
    }

    override fun onBannerDisplayed(internalBannerView: BannerView2) {
        // no-op
    }

    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        val bannerView = bannerView

        // Only a change in width triggers re-attachment. For example, rotation from 1080 to 2340
        // wide qualifies, while a height-only change is ignored.
        if (oldRight - oldLeft != right - left && bannerView != null) {
            // Remove old window listener
            activityRef?.get()?.window?.decorView?.removeOnLayoutChangeListener(this)

            // Remove existing banner
            val parent = bannerView.parent as ViewGroup
            parent.removeView(bannerView)

            // Add updated banner
            val activity = activityRef?.get()
            // By this point the banner is already removed and the listener unregistered, so it
            // stays detached until attachBanner is called again.
            if (activity == null) {
                Logger.error("DirectPopupContainer - The activity reference is null, unable to update the banner")
                return
            }

            attachBanner(bannerView, activity)
        }
    }
}
