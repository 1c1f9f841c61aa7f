/*
 * The image formats an ad screenshot is sent in: the name the event reports and the bitmap
 * compression it uses.
 */
package com.fyber.fairbid

import android.graphics.Bitmap

enum class ScreenshotFormat(val formatName: String, val compressFormat: Bitmap.CompressFormat) {
    PNG("png", Bitmap.CompressFormat.PNG),
    JPEG("jpeg", Bitmap.CompressFormat.JPEG);

    companion object {
        /**
         * The format with the given name, ignoring case; JPEG for any other name or none.
         */
        fun forName(name: String?): ScreenshotFormat =
            values().firstOrNull { it.formatName.equals(name, ignoreCase = true) } ?: JPEG
    }
}
