/*
 * Places a banner as a child of the activity's content frame, horizontally centered at the
 * configured gravity and offset by system-bar insets. attachBannerView records the banner and a
 * weak activity reference, installs an insets listener that rewrites the layout params' margins,
 * registers this object as a layout-change listener on the decor view, then adds the view and
 * requests insets. When the decor view's width changes, onLayoutChange unregisters, removes and
 * re-attaches the banner so its layout and insets are computed again. detachBannerView removes the
 * view and the decor listener.
 */
package com.fyber.fairbid

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.internal.Logger
import java.lang.ref.WeakReference

// Adds the banner view directly to the activity's content view
internal class DirectPopupContainer(
    private val bannerOptions: InternalBannerOptions,
    private val frameworkName: String?
) : PopupContainer, View.OnLayoutChangeListener {

    private var bannerView: BannerView2? = null
    /**
     * Held weakly so the container does not keep the activity alive; once it is cleared, a width
     * change only logs an error instead of re-attaching.
     */
    private var activityRef: WeakReference<Activity>? = null

    override fun attachBannerView(bannerView: BannerView2, activity: Activity) {
        this.bannerView = bannerView
        this.activityRef = WeakReference(activity)

        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            // The configured position is combined with horizontal centering, e.g. Gravity.BOTTOM
            // gives a bottom-center banner.
            gravity = bannerOptions.position or Gravity.CENTER_HORIZONTAL
        }

        val viewGroup = activity.findViewById<FrameLayout>(android.R.id.content)

        val window = activity.window.decorView
        // The listener edits the same layoutParams instance that is passed to addView below, so
        // margins derived from insets land on the attached view's params.
        ViewCompat.setOnApplyWindowInsetsListener(bannerView) { v, insets ->
            applyInsetsMargins(
                this@DirectPopupContainer,
                layoutParams,
                v,
                insets
            )
        }
        // onLayoutChange removes this registration before each re-attach, and the re-attach adds
        // it back.
        window.addOnLayoutChangeListener(this)
        viewGroup.addView(bannerView, layoutParams)

        // Asks for insets to be dispatched now, so the margins are computed without waiting for
        // the next insets change.
        ViewCompat.requestApplyInsets(bannerView)
    }

    override fun onBannerViewCreated(bannerView: BannerView2) {
    }

    override fun detachBannerView(bannerView: BannerView2) {
        // When the banner has no parent the whole block is skipped, including the listener
        // removal.
        bannerView.parent?.apply {
            (this as ViewManager).removeView(bannerView)
            activityRef?.get()?.window?.decorView?.removeOnLayoutChangeListener(this@DirectPopupContainer)
        }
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
        val bannerView = this.bannerView ?: return
        // Only a width change triggers re-attachment; a height-only change, e.g. 1080x1920 to
        // 1080x1800, is ignored.
        if ((oldRight - oldLeft) != (right - left)) {
            val window = activityRef?.get()?.window?.decorView
            window?.removeOnLayoutChangeListener(this)
            val parent = bannerView.parent as ViewGroup
            parent.removeView(bannerView)
            activityRef?.get()?.let { activity ->
                attachBannerView(bannerView, activity)
            } ?: Logger.error("DirectPopupContainer - The activity reference is null, unable to update the banner")
        }
    }

    companion object {
        fun applyInsetsMargins(
            container: DirectPopupContainer,
            params: FrameLayout.LayoutParams,
            view: View,
            compat: WindowInsetsCompat
        ): WindowInsetsCompat {
            val bars = compat.getInsets(WindowInsetsCompat.Type.systemBars())
            // Positions other than exactly Gravity.TOP or Gravity.BOTTOM leave the margins
            // untouched.
            when (container.bannerOptions.position) {
                Gravity.TOP -> params.setMargins(0, bars.top, 0, 0)
                Gravity.BOTTOM -> {
                    // For the "unity3d" framework the bottom margin is zero rather than the bottom
                    // system-bar height.
                    val bottomInset = if (container.frameworkName == "unity3d") 0 else bars.bottom
                    params.setMargins(0, 0, 0, bottomInset)
                }
            }

            return compat
        }
    }
}
