/*
 * Holds a Mintegral banner for later display. createBannerView builds the MBBannerView inside
 * bannerFrame with a size chosen by device type. show wraps the stored bannerView in a
 * MintegralBannerDisplay, or reports a NOT_READY error when none is stored.
 */
package com.fyber.fairbid

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.abstr.ActivityRequiredCachedAd
import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import java.util.concurrent.ScheduledExecutorService

internal class MintegralCachedBannerAd(
    private val unitId: String,
    private val context: Context,
    activityProvider: ActivityProvider,
    private val screenUtils: ScreenUtils,
    executorService: ScheduledExecutorService
) : ActivityRequiredCachedAd(AdDisplay.newBuilder().build(), activityProvider, executorService) {

    /**
     * The first argument depends on whether screenUtils reports a tablet; the same size drives
     * both the frame layout params and init.
     */
    private val bannerSize = BannerSize(
        if (screenUtils.isTablet) {
            3
        } else {
            4
        }, 0, 0
    )
    var bannerView: MBBannerView? = null
    /**
     * This must be assigned before createBannerView, which adds the view to it; otherwise the
     * lateinit access throws UninitializedPropertyAccessException.
     */
    lateinit var bannerFrame : FrameLayout

    override fun show(activity: Activity) {
        Logger.debug("MintegralCachedBannerAd - show() called")

        bannerView?.let {
            val display = MintegralBannerDisplay(it, activityProvider, activity)
            adDisplay.displayEventStream.sendEvent(DisplayResult(display))
        } ?: adDisplay.displayEventStream.sendEvent(
            DisplayResult(
                DisplayResult.Error(
                    DisplayResult.ErrorType.NOT_READY,
                    "Error when showing",
                    RequestFailure.INTERNAL
                )
            )
        )
    }

    /**
     * This is always true, whether or not bannerView has been set.
     */
    override fun isAvailable(): Boolean = true

    /**
     * createBannerView does not assign bannerView; the caller must store the returned view for
     * show to use it.
     */
    fun createBannerView(context: Context, bannerListener: BannerAdListener): MBBannerView {
        val mbBannerView = MBBannerView(context)
        // The banner size in dp is converted to pixels so the frame slot matches the banner.
        bannerFrame.addView(mbBannerView, FrameLayout.LayoutParams(
            screenUtils.dpToPx(bannerSize.getWidth()),
            screenUtils.dpToPx(bannerSize.getHeight())
        ))
        mbBannerView.init(bannerSize, null, unitId)
        mbBannerView.setBannerAdListener(bannerListener)
        mbBannerView.setRefreshTime(0)
        return mbBannerView
    }
}
