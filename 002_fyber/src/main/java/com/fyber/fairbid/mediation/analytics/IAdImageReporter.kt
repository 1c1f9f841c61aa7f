/*
 * Declares how a caller asks for a screenshot of a shown ad to be scheduled. Its three entry
 * points differ only in what is captured: the activity obtained through an ActivityProvider, a
 * given Activity, or one View. Each takes the adapter, the image format, quality and shortest
 * edge, the trigger, the placement show controller and a delay.
 */
package com.fyber.fairbid.mediation.analytics

import android.app.Activity
import android.view.View
import com.fyber.fairbid.ScreenshotFormat
import com.fyber.fairbid.ScreenshotTrigger
import com.fyber.fairbid.ShowFallbackController
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.abstr.NetworkAdapter

interface IAdImageReporter {
    fun scheduleForegroundCapture(
        activityProvider: ActivityProvider,
        adapter: NetworkAdapter,
        adType: Constants.AdType,
        screenshotFormat: ScreenshotFormat,
        quality: Int,
        shortestEdge: Int,
        screenshotTrigger: ScreenshotTrigger,
        placementShow: ShowFallbackController,
        delay: Long
    )

    fun scheduleActivityCapture(
        activity: Activity,
        adapter: NetworkAdapter,
        adType: Constants.AdType,
        screenshotFormat: ScreenshotFormat,
        quality: Int,
        shortestEdge: Int,
        screenshotTrigger: ScreenshotTrigger,
        placementShow: ShowFallbackController,
        delay: Long
    )

    /**
     * Unlike the two activity variants, this one takes no ad type.
     */
    fun scheduleViewCapture(
        adapter: NetworkAdapter,
        view: View,
        screenshotFormat: ScreenshotFormat,
        quality: Int,
        shortestEdge: Int,
        screenshotTrigger: ScreenshotTrigger,
        placementShow: ShowFallbackController,
        delay: Long
    )
}
