/*
 * Captures screenshots of shown fullscreen and banner ads on a background executor and reports
 * each one as a base64-encoded analytics event. Each public entry point first checks for Android O
 * or newer, then schedules a capture after the given delay. The fullscreen path renders an
 * activity through captureFullscreenScreenshot, which queues the render as another task on the
 * same executor. The banner path renders a view directly inside the scheduled task. Both paths end
 * in reportScreenshot, which scales, compresses and encodes the bitmap, then dispatches an event
 * with request, network and session details from the placement show.
 */
package com.fyber.fairbid

import android.app.Activity
import android.graphics.Bitmap
import android.os.Build
import android.view.View
import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils.ClockHelper
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.min

class ScreenshotReporter(
    val analyticsReporter: WaterfallAnalyticsReporter,
    val executorService: ScheduledExecutorService,
    val clockHelper: ClockHelper
) : IAdImageReporter {

    /**
     * This overload does not take an activity; it asks the provider for the foreground activity
     * only when the scheduled task runs, so the activity captured is whatever is in front after
     * the delay.
     */
    override fun fireFullscreenAdScreenshotCaptureWithDelay(
        activityProvider: ActivityProvider,
        adapter: NetworkAdapter,
        adType: AdType,
        screenshotFormat: ScreenshotFormat,
        screenshotQuality: Int,
        targetResolution: Int,
        screenshotTrigger: ScreenshotTrigger,
        placementShow: PlacementShowController,
        delaySeconds: Long
    ) {
        // java.util.Base64, used in reportScreenshot, exists only from API 26 (O), so older
        // devices log and return without scheduling anything.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Logger.debug("AdImageReporter - Unable to take the pic; the OS is below Android O")
            return
        }

        executorService.schedule({
            // When no activity is in the foreground at run time, the task ends and no event is
            // sent.
            val activity = activityProvider.foregroundActivity ?: return@schedule
            captureFullscreenScreenshot(
                activity,
                adapter,
                adType,
                screenshotFormat,
                screenshotQuality,
                targetResolution,
                screenshotTrigger,
                placementShow
            )
        }, delaySeconds, TimeUnit.MILLISECONDS)
    }

    /**
     * This overload keeps a reference to the given activity until the scheduled task runs, even if
     * that activity is no longer in front by then.
     */
    override fun fireFullscreenAdScreenshotCaptureWithDelay(
        activity: Activity,
        adapter: NetworkAdapter,
        adType: AdType,
        screenshotFormat: ScreenshotFormat,
        screenshotQuality: Int,
        targetResolution: Int,
        screenshotTrigger: ScreenshotTrigger,
        placementShow: PlacementShowController,
        delaySeconds: Long
    ) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Logger.debug("AdImageReporter - Unable to take the pic; the OS is below Android O")
            return
        }

        executorService.schedule({
            captureFullscreenScreenshot(
                activity,
                adapter,
                adType,
                screenshotFormat,
                screenshotQuality,
                targetResolution,
                screenshotTrigger,
                placementShow
            )
        }, delaySeconds, TimeUnit.MILLISECONDS)
    }

    /**
     * The render runs in a task passed to execute, so when this is called from a scheduled fire
     * task a second task is queued on the executor. The O check is repeated because the method is
     * public and can be called directly.
     */
    fun captureFullscreenScreenshot(
        activity: Activity,
        adapter: NetworkAdapter,
        adType: AdType,
        screenshotFormat: ScreenshotFormat,
        screenshotQuality: Int,
        targetResolution: Int,
        screenshotTrigger: ScreenshotTrigger,
        placementShow: PlacementShowController,
    ) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Logger.debug("AdImageReporter - Unable to take the pic; the OS is below Android O")
            return
        }

        executorService.execute {
            // The ad type is mapped to an int for the renderer: INTERSTITIAL gives 2, REWARDED
            // gives 1, and any other type gives 0.
            val activityType = when(adType) {
                AdType.INTERSTITIAL -> 2
                AdType.REWARDED -> 1
                else -> 0
            }
            // A null render result ends the task silently, with no event sent.
            val bitmap = ScreenshotCapture.renderer.renderActivity(
                adapter.marketingName,
                activity,
                activityType
            ) ?: return@execute
            reportScreenshot(
                bitmap,
                targetResolution,
                screenshotQuality,
                screenshotFormat,
                adapter.marketingVersion,
                screenshotTrigger,
                placementShow
            )
        }
    }


    /**
     * Unlike the fullscreen path, the view is rendered inside the scheduled task itself, with no
     * second task queued.
     */
    override fun fireBannerAdScreenshotCaptureWithDelay(
        adapter: NetworkAdapter,
        view: View,
        screenshotFormat: ScreenshotFormat,
        screenshotQuality: Int,
        targetResolution: Int,
        screenshotTrigger: ScreenshotTrigger,
        placementShow: PlacementShowController,
        delaySeconds: Long
    ) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Logger.debug("AdImageReporter - Unable to take the pic; the OS is below Android O")
            return
        }

        executorService.schedule({
            val bitmap = ScreenshotCapture.renderer.renderView(
                adapter.marketingName,
                view
            ) ?: return@schedule
            reportScreenshot(
                bitmap,
                targetResolution,
                screenshotQuality,
                screenshotFormat,
                adapter.marketingVersion,
                screenshotTrigger,
                placementShow
            )
        }, delaySeconds, TimeUnit.MILLISECONDS)
    }

    /**
     * Must run off the main thread in practice, since it compresses, encodes and then dispatches
     * through a blocking sender.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    @VisibleForTesting
    fun reportScreenshot(
        originalBipmap: Bitmap,
        targetResolution: Int,
        screenshotQuality: Int,
        screenshotFormat: ScreenshotFormat,
        networkVersion: String,
        screenshotTrigger: ScreenshotTrigger,
        placementShow: PlacementShowController,
    ) {
        // A targetResolution of 0 keeps the original size. Otherwise the shorter side is scaled to
        // targetResolution and the aspect ratio is kept. Because min is converted to Double, the
        // division is not integer division. For example, 1080x2400 with target 540 gives scale 0.5
        // and 540x1200. A target larger than the shorter side upscales, so 720x1280 with target
        // 1080 gives 1080x1920.
        val bitmap = if (targetResolution != 0) {
            val scale: Double =
                targetResolution / min(originalBipmap.width, originalBipmap.height)
                    .toDouble()
            Bitmap.createScaledBitmap(
                originalBipmap,
                (originalBipmap.width * scale).toInt(),
                (originalBipmap.height * scale).toInt(),
                true
            )
        } else originalBipmap
        // The quality is clamped to 0..100 before compressing, and the encoded bytes are written
        // to an in-memory stream.
        val base64Image = ByteArrayOutputStream().use{
            bitmap.compress(
                screenshotFormat.compressFormat,
                screenshotQuality.coerceIn(0, 100),
                it
            )
            // Recycling here is done after compress has already written the bytes. It frees the
            // bitmap that was compressed: the scaled copy, or the original when no scaling was
            // done.
            bitmap.recycle()
            Base64.getEncoder().encode(it.toByteArray()).toString(Charsets.UTF_8)

        }
        // Measures the time from the placement's show success timestamp to the moment of
        // reporting, on the clock helper's time base.
        val latency = clockHelper.currentTimeMillis - placementShow.showSuccessTimestamp

        val sdkEvent = analyticsReporter.eventFactory.create(
            SdkEventCode.SNOOPY_AD_SCREENSHOT
        ).apply {
            this.requestInfo = WaterfallAnalyticsReporter.toRequestInfo(
                placementShow.placementRequestResult.mediationRequest
            )
            this.networkInfo = WaterfallAnalyticsReporter.toNetworkInfoWithSession(
                placementShow.fallbackNetworkModel,
                networkVersion
            )
            this.sessionInfo = WaterfallAnalyticsReporter.toSessionInfo(placementShow.fallbackInfo)
            this.properties["triggered_by"] = screenshotTrigger.triggerName
            this.properties["screenshot_data"] = base64Image
            this.properties["screenshot_format"] = screenshotFormat.formatName
            // PNG is lossless, and Android ignores the quality value for it, so 100 is reported
            // for PNG. For other formats the same clamped value used in compress is reported.
            this.properties["screenshot_quality"] =
                if(screenshotFormat == ScreenshotFormat.PNG) 100 else screenshotQuality.coerceIn(0, 100)
            this.properties["latency"] = latency
            this.properties["device_orientation"] = analyticsReporter.screenUtils.screenOrientation
        }
        // The event is sent through the analytics reporter's blocking sender.
        EventDispatchUtils.dispatch(analyticsReporter.blockingEventSender, sdkEvent, "event", sdkEvent, false)
    }
}
