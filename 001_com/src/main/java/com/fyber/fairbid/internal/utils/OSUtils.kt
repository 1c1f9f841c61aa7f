/*
 * Wraps Android API-level checks against a minimum set at construction, and exposes bitmap
 * compress formats through instance methods.
 */
package com.fyber.fairbid.internal.utils

import android.graphics.Bitmap
import android.os.Build
import androidx.annotation.ChecksSdkIntAtLeast

internal class OSUtils(val minimumSDKAPISupported: Int) {

    /**
     * Strict comparison, so a device on exactly apiLevel returns false.
     */
    fun isSDKAPILowerThan(apiLevel: Int): Boolean = getApiVersion() < apiLevel

    @ChecksSdkIntAtLeast
    fun isSDKAPISupported(): Boolean = getApiVersion() >= minimumSDKAPISupported

    fun getApiVersion() = Build.VERSION.SDK_INT

    fun getBitmapCompressFormatPng(): Bitmap.CompressFormat {
        return Bitmap.CompressFormat.PNG
    }

    fun getBitmapCompressFormatJpeg(): Bitmap.CompressFormat {
        return Bitmap.CompressFormat.JPEG
    }

}
