/*
 * Takes the screenshots of shown ads: an activity is captured through its window's root view, a
 * banner through its own view, each drawn into a bitmap of the view's size. A view not laid out
 * yet (no width or height) gives no bitmap. LegacyAdType says which full-screen ad an activity
 * shows.
 */
package com.fyber.fairbid

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.fyber.fairbid.internal.Logger

internal object ScreenshotModule {
    val screenshotTaker = ScreenshotTaker()
}

internal class ScreenshotTaker {
    fun captureActivity(networkName: String, activity: Activity, adType: LegacyAdType?): Bitmap? {
        Logger.debug("ScreenshotTaker - capturing the $adType activity of $networkName")
        return capture(activity.window.decorView.rootView)
    }

    fun captureView(networkName: String, view: View): Bitmap? {
        Logger.debug("ScreenshotTaker - capturing the banner view of $networkName")
        return capture(view)
    }

    private fun capture(view: View): Bitmap? {
        if (view.width <= 0 || view.height <= 0) {
            return null
        }
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }
}

internal enum class LegacyAdType {
    INTERSTITIAL,
    REWARDED
}
