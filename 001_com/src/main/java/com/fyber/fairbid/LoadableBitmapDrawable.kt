/*
 * Works as a placeholder image: the view can measure its fixed intrinsic size at once, and it
 * draws nothing until setBitmap supplies a BitmapDrawable. After that, drawing, bounds, alpha and
 * color filter are all forwarded to the inner drawable. Because every forward is a null-safe call,
 * an alpha or color filter set before the bitmap arrives is dropped.
 */
package com.fyber.fairbid

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.fyber.fairbid.internal.Logger

/**
 * A [Drawable] that takes a [Bitmap]. The Bitmap must be eventually
 * set through [setBitmap] to load and display the image.
 *
 * The given width and height are reported as the intrinsic width and
 * height, so whenever the view which displays this Drawable attempts
 * to measure it, they will be used by default. Its usage requires the
 * view to respect intrinsic width and height. A width or height that
 * is not positive is reported as unknown (-1).
 */
internal class LoadableBitmapDrawable(
    requestedWidth: Int,
    requestedHeight: Int
) : Drawable() {

    /**
     * For example, a requestedWidth of 0 or -5 becomes -1, and 120 stays 120. The value is fixed
     * at construction and does not follow the bitmap's real size.
     */
    private val width = if (requestedWidth <= 0) {
        UNKNOWN_SIZE
    } else {
        requestedWidth
    }

    private val height = if (requestedHeight <= 0) {
        UNKNOWN_SIZE
    } else {
        requestedHeight
    }

    private var bitmapDrawable: BitmapDrawable? = null


    /**
     * Creates a [BitmapDrawable] from the given [Bitmap] and the
     * [Resources] used to calculate the image resolution, gives it
     * the current bounds of this drawable and invalidates this
     * drawable so it gets redrawn.
     *
     * @param resources the [Resources]
     * @param bitmap the [Bitmap] image
     */
    fun setBitmap(resources: Resources, bitmap: Bitmap) {
        // The current bounds are copied here because onBoundsChange only reaches an inner drawable
        // that already exists. Without this copy, a bitmap that arrives after layout would keep
        // the empty bounds a new Drawable starts with.
        val bitmapDrawable = BitmapDrawable(resources, bitmap).apply {
            this.bounds = this@LoadableBitmapDrawable.bounds
        }
        // This replaces any earlier inner drawable, so a second call discards the first one along
        // with any alpha or color filter forwarded to it.
        this.bitmapDrawable = bitmapDrawable

        // At this point, we have a Bitmap to display. However, we need to verify
        // if we are actually attached to some view, otherwise we risk invalidating
        // our drawable but the drawable will never be re-drawn again.
        if (callback == null) {
            Logger.warn("DrawableLoader - bitmap ready but drawable not attached to a view; it won't repaint until reattached")
        }

        Logger.debug(
            "DrawableLoader - swapping in bitmap and invalidating [size=${bitmap.width}x${bitmap.height}]"
        )

        // invalidateSelf goes through the attached callback, which leads to draw being called
        // again with the new inner drawable.
        invalidateSelf()
    }

    /**
     * Draws the drawable on the given canvas, if a [BitmapDrawable]
     * is available to be drawn on the Canvas. Otherwise nothing will
     * be drawn.
     *
     * @param canvas the canvas to draw
     */
    override fun draw(canvas: Canvas) {
        bitmapDrawable?.draw(canvas)
    }

    /**
     * Passes changed bounds of this drawable on to the
     * [BitmapDrawable], if there is one.
     *
     * @param bounds the new bounds
     */
    override fun onBoundsChange(bounds: Rect) {
        bitmapDrawable?.bounds = bounds
    }

    override fun getIntrinsicWidth(): Int {
        return width
    }

    override fun getIntrinsicHeight(): Int {
        return height
    }

    override fun setAlpha(alpha: Int) {
        // The alpha is applied only when a bitmap is present. It is not stored, so it never
        // reaches a bitmap set later.
        bitmapDrawable?.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        bitmapDrawable?.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int {
        // This always reports translucent without looking at the bitmap, so the system always
        // assumes that what lies behind may show through.
        return PixelFormat.TRANSLUCENT
    }

    private companion object {
        const val UNKNOWN_SIZE = -1
    }
}
