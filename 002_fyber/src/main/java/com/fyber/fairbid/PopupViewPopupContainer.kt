/*
 * Shows a banner view inside a PopupWindow anchored to the activity's decor root view, at the top
 * or bottom, offset for insets and a notch. attachBanner records the banner and activity and
 * either flags a pending show or repositions an existing popup. showBanner then creates the popup,
 * picks its window layout type and calls positionPopup, which shows it and hooks a one-shot layout
 * listener. Later size requests from the banner, and decor layouts that flip orientation, resize
 * it through updatePopupSize. An activity must be attached before showing, since most helpers
 * throw IllegalStateException without one.
 */
package com.fyber.fairbid

import android.app.Activity
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.common.banner.BannerWrapper
import com.fyber.fairbid.internal.InsetCompat
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.PopupWindowCompatLayoutType
import com.fyber.fairbid.internal.utils.ScreenUtils
import java.util.concurrent.atomic.AtomicBoolean

internal class PopupViewPopupContainer(
    private val bannerOptions: InternalBannerOptions,
    private val screenUtils: ScreenUtils,
    private val bannerController: BannerController
) : View.OnLayoutChangeListener, PopupWindow.OnDismissListener,
    BannerWrapper.OnSizeChangeListener, PopupContainer {

    /**
     * Last seen orientation; onLayoutChange resizes only when compareAndSet shows it flipped.
     */
    private val isLandscape: AtomicBoolean = AtomicBoolean(false)

    private var popupWindow: PopupWindow? = null

    private var activity: Activity? = null
    private var bannerView: BannerView2? = null

    /**
     * Set by attachBanner when no popup exists yet; showBanner does nothing unless it is true and
     * clears it after positioning.
     */
    private var pendingShow = false
    /**
     * True when the banner asked for MATCH_PARENT height, which makes calculateYOffset use the
     * full root height.
     */
    private var fullHeight = false
    /**
     * Both insets are read from the root view only when cutout layout applies; they shift the
     * vertical offset.
     */
    private var bottomInset = 0
    private var topInset = 0
    private var savedUiVisibility = 0

    /**
     * -1 when no notch is detected; otherwise the reflected notch height, or 0 if that lookup
     * failed. A value of 0 or more also turns clipping off in updatePopupSize.
     */
    private var notchSize = 0
    /**
     * Last size from onSizeChange: positive values are pixels, MATCH_PARENT means the display
     * size, and 0 means none is pending.
     */
    private var sizeWidth: Int = 0
    private var sizeHeight: Int = 0

    /**
     * One-shot listener that applies a pending size once the popup's parent has been laid out with
     * a width.
     */
    private val layoutListener = object : View.OnLayoutChangeListener {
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
            // Act only once the view has been given a width
            if (v.width > 0) {
                // Removes itself so it runs once per registration; onSizeChange and positionPopup
                // register it again.
                v.removeOnLayoutChangeListener(this)
                // For example, a sizeWidth of 320 gives 320, MATCH_PARENT (-1) gives the display
                // width such as 1080, and 0 or WRAP_CONTENT (-2) gives the view's laid-out width.
                val resolvedWidth = when {
                    sizeWidth > 0 -> sizeWidth
                    sizeWidth == ViewGroup.LayoutParams.MATCH_PARENT -> Resources.getSystem().displayMetrics.widthPixels
                    else -> v.width
                }
                val resolvedHeight = when {
                    sizeHeight > 0 -> sizeHeight
                    sizeHeight == ViewGroup.LayoutParams.MATCH_PARENT -> Resources.getSystem().displayMetrics.heightPixels
                    else -> v.height
                }
                // Cleared so later passes fall back to the view's own size until a new request
                // arrives.
                sizeHeight = 0
                sizeWidth = 0

                val window = activity?.window
                val popUpLayout = popupWindow
                if (window == null || popUpLayout == null) {
                    return
                }

                // The decor listener catches orientation changes, and the dismiss listener removes
                // it again when the popup closes.
                window.decorView.addOnLayoutChangeListener(this@PopupViewPopupContainer)
                popUpLayout.setOnDismissListener(this@PopupViewPopupContainer)

                updatePopupSize(resolvedWidth, resolvedHeight)
            }
        }
    }

    override fun attachBanner(internalBannerView: BannerView2, activity: Activity) {
        this.bannerView = internalBannerView
        this.activity = activity

        // Seeds the orientation so the first decor layout in the same orientation does not count
        // as a flip.
        this.isLandscape.set(activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)

        // Index 1 of the reflected array is used as the notch height. If the lookup throws, the
        // array stays zeros, so a detected notch yields 0; -1 marks no notch at all.
        val notchSize = if (NotchDetector.hasNotch(internalBannerView.context)) {
            //Getting the notch size to display the banner below it
            var notchSize = intArrayOf(0, 0)
            try {
                val notchSizeUtil = activity.classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil")
                val get = notchSizeUtil.getMethod("getNotchSize")
                notchSize = get.invoke(notchSizeUtil) as IntArray
            } catch (t: Throwable) {}
            notchSize[1]
        } else {
            -1
        }
        this.notchSize = notchSize

        // Before showBanner has created a popup, showing is deferred; afterwards the existing
        // popup is placed again for this banner and activity.
        if (this.popupWindow == null) {
            this.pendingShow = true
        } else {
            val shouldClip =
                InsetCompat.isLayoutInDisplayCutoutShortEdges(activity.window) || (NotchDetector.hasNotch(
                    activity
                ))
            positionPopup(internalBannerView, shouldClip)
        }
    }

    override fun detachBanner(internalBannerView: BannerView2) {
        // Clears the pending flag so a later showBanner call will not recreate the popup.
        this.pendingShow = false

        if (isPopupShowing()) {
            popupWindow?.dismiss()
        }
    }

    override fun showBanner(internalBannerView: BannerView2) {
        // Runs only after attachBanner requested a show, for a live banner, and when no popup is
        // already visible.
        if (!pendingShow || internalBannerView.destroyed.get() || popupWindow?.isShowing == true) {
            return
        }

        popupWindow = PopupWindow(internalBannerView, internalBannerView.adWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        internalBannerView.setOnSizeChangeListener(this)
        // Animation style 0 shows and hides the popup with no animation.
        popupWindow?.animationStyle = 0
        val window = activity?.window
        val currentActivity = activity
        if (currentActivity == null || window == null) {
            throw IllegalStateException("PopupViewPopupContainer - either activity or window was null")
        }
        // Copies the window's systemUiVisibility when a notch value was recorded, otherwise its
        // window flags, and applies it to the popup content.
        savedUiVisibility = if (notchSize >= 0) window.attributes.systemUiVisibility else window.attributes.flags
        popupWindow?.contentView?.systemUiVisibility = savedUiVisibility
        val shouldLayoutInCutout = InsetCompat.isLayoutInDisplayCutoutShortEdges(window) ||
            NotchDetector.hasNotch(currentActivity)
        // Cutout layout reads both insets and uses a sub-panel; otherwise Android P and newer use
        // an attached dialog, and older versions a sub-panel.
        val layoutType = when {
            shouldLayoutInCutout -> {
                bottomInset = InsetCompat.getBottomInset(rootView2)
                topInset = InsetCompat.getTopInset(rootView2)
                WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG
            }
            else -> {
                WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL
            }
        }
        PopupWindowCompatLayoutType.setWindowLayoutType(popupWindow, layoutType)

        positionPopup(internalBannerView, shouldLayoutInCutout)
        pendingShow = false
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
        val popupWindow = this.popupWindow ?: return

        if (popupWindow.isShowing) {
            val currentWidth = right - left
            val currentHeight = bottom - top
            val previousWidth = oldRight - oldLeft
            // Wider than tall counts as landscape, e.g. a 2340x1080 layout.
            val landscape = currentWidth > currentHeight

            // Requires a width change and a real flip of the stored orientation, so repeated
            // layouts in the same orientation do nothing.
            if (previousWidth != currentWidth && isLandscape.compareAndSet(!landscape, landscape)) {
                val currentActivity = activity
                val currentPopup = this.popupWindow
                if (currentActivity == null || currentPopup == null) {
                    throw IllegalStateException("PopupViewPopupContainer - either activity or popUpWindow was null")
                }
                if (InsetCompat.isLayoutInDisplayCutoutShortEdges(currentActivity.window)) {
                    bottomInset = InsetCompat.getBottomInset(rootView2)
                    topInset = InsetCompat.getTopInset(rootView2)
                }
                // Reapplies the popup's current size so that x and y are recomputed for the new
                // root dimensions.
                updatePopupSize(currentPopup.width, currentPopup.height)
            }
        }
    }

    override fun onDismiss() {
        activity?.window?.decorView?.removeOnLayoutChangeListener(this)
    }

    /**
     * Stores the requested size and defers resizing to the next layout of the popup's parent,
     * through the one-shot listener.
     */
    override fun onSizeChange(width: Int, height: Int) {
        sizeWidth = width
        sizeHeight = height
        fullHeight = height == ViewGroup.LayoutParams.MATCH_PARENT

        val p = popupWindow
        if (p?.isShowing == true) {
            p.contentView.systemUiVisibility = savedUiVisibility
            val view = bannerView

            val contentView = popupWindow?.contentView
            val parent = (contentView?.parent as? ViewGroup) ?: (view?.rootView as? ViewGroup)
            if (parent != null) {
                // Gives the parent the content id before listening to its layout.
                parent.id = android.R.id.content
                parent.addOnLayoutChangeListener(layoutListener)
            }
        }
    }

    private fun positionPopup(internalBannerView: BannerView2, clipping: Boolean) {
        // Centers a positive requested width: root width 1080 and sizeWidth 728 give x = (1080 -
        // 728) / 2 = 176; otherwise x is 0.
        val x = if (sizeWidth > 0) {
            val currentActivity = activity
                ?: throw IllegalStateException("PopupViewPopupContainer - activity was null")
            ((currentActivity.window?.decorView?.rootView?.width ?: screenUtils.screenWidth) - sizeWidth) / 2
        } else {
            0
        }

        val y = if (activity != null) {
            calculateYOffset(internalBannerView)
        } else {
            throw IllegalStateException("PopupViewPopupContainer - activity was null")
        }

        popupWindow?.isTouchable = true

        // Turning clipping off lets the popup extend into the cutout or inset area.
        if (clipping) {
            popupWindow?.isClippingEnabled = false
        }

        // A finishing activity cannot host the popup, so the banner is destroyed through the
        // controller and can be shown again later.
        if (activity != null && activity?.isFinishing == false) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                popupWindow?.apply {
                    // The negative y from calculateYOffset moves the popup up from the anchor's
                    // bottom edge into the visible screen; the popup is then resized to its own
                    // width and height.
                    showAsDropDown(rootView2, x, y, Gravity.CENTER)
                    updatePopupSize(width, height)
                }
            } else {
                popupWindow?.apply {
                    showAsDropDown(rootView2, x, y)
                    updatePopupSize(width, height)
                }
            }

        } else {
            Logger.debug("PopupViewPopupContainer - The banner can't be shown as the activity is either finished or " +
                "being finished right now. We're destroying the banner so we can show it again later and keep the " +
                "SDK on a 'good' state.")
            bannerController.destroyBanner(internalBannerView.placementId)
        }

        val contentView = popupWindow?.contentView

        // Falls back to the banner's root view when the popup content has no ViewGroup parent.
        val parent = (contentView?.parent as? ViewGroup) ?: (internalBannerView.rootView as? ViewGroup)
        if (parent != null) {
            parent.id = android.R.id.content
            parent.addOnLayoutChangeListener(layoutListener)
        }
    }

    private fun updatePopupSize(width: Int, height: Int) {
        val view = bannerView
        if (view != null) {
            val y = calculateYOffset(view)

            // A width of 0 or below, such as WRAP_CONTENT, gives x = 0 rather than centering.
            val x = if (width > 0) {
                val currentActivity = activity
                    ?: throw IllegalStateException("PopupViewPopupContainer - activity was null")
                ((currentActivity.window?.decorView?.rootView?.width ?: screenUtils.screenWidth) - width) / 2
            } else {
                0
            }

            // Skips the update when the activity is finishing or no popup has been created.
            if (isPopupShowing()) {
                if (notchSize >= 0) {
                    popupWindow?.isClippingEnabled = false
                }

                popupWindow?.update(rootView2, x, y, width, height)
            }

        } else {
            throw IllegalStateException("PopupViewPopupContainer - Unable to update the PopUpLayout: bannerView was null")
        }
    }

    private fun isPopupShowing(): Boolean {
        // True whenever the activity is alive and a popup object exists, whether or not it is on
        // screen.
        return activity?.isFinishing == false && popupWindow != null
    }

    /**
     * Computes the y offset relative to the bottom edge of the root view used as anchor. The notch
     * height is added only in portrait, and a -1 notchSize counts as 0. At the bottom, an adHeight
     * of 150 and a bottomInset of 126, with no notch, give -276. At the top, a rootHeight of 2340
     * and a topInset of 80 give -2260, which places the popup 80px below the top.
     */
    private fun calculateYOffset(internalBannerView: BannerView2): Int {
        val rootHeight = rootHeight
        val rootWidth = activity?.window?.decorView?.rootView?.width ?: screenUtils.screenWidth

        val notchHeight = if (rootHeight > rootWidth) {
            0.coerceAtLeast(notchSize)
        } else {
            0
        }

        return if (bannerOptions.position == Gravity.BOTTOM) {
            val height = if (fullHeight) {
                rootHeight
            } else {
                if (internalBannerView.adHeight > 0) {
                    internalBannerView.adHeight
                } else {
                    // When the banner reports no height, the fallback is 90dp on tablets and 50dp
                    // otherwise.
                    val heightDp = if (screenUtils.isTablet) 90 else 50
                    screenUtils.dpToPx(heightDp).toInt()
                }
            }
            -height - bottomInset + notchHeight
        } else {
            -rootHeight + topInset + notchHeight
        }
    }

    /**
     * Uses the decor root height, or the screen height when the window or decor is unavailable.
     */
    private val rootHeight: Int
        get() {
            val currentActivity = activity
                ?: throw IllegalStateException("PopupViewPopupContainer - activity was null")
            return currentActivity.window?.decorView?.rootView?.height ?: screenUtils.screenHeight
        }

    /**
     * Anchor view for showing and updating the popup; unlike rootHeight it has no fallback and
     * throws when the window is missing.
     */
    private val rootView2: View
        get() {
            val currentActivity = activity
                ?: throw IllegalStateException("PopupViewPopupContainer - activity was null")
            return currentActivity.window?.decorView?.rootView
                ?: throw IllegalStateException("PopupViewPopupContainer - window was null")
        }
}
