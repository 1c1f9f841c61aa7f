/*
 * Wraps Build.VERSION.SDK_INT comparisons against a minimum API level given at construction, and
 * returns the PNG and JPEG compress formats through instance methods.
 */
package com.fyber.fairbid.internal.utils

import android.graphics.Bitmap
import android.os.Build
import androidx.annotation.ChecksSdkIntAtLeast

class OSUtils(val minimumSDKAPISupported: Int) {

    /**
     * The comparison is strict, so it returns false when the device is exactly at apiLevel.
     */
    fun isSDKAPILowerThan(apiLevel: Int): Boolean = getApiVersion() < apiLevel

    @ChecksSdkIntAtLeast
    fun isSDKAPISupported(): Boolean {
        return getApiVersion() >= minimumSDKAPISupported
    }

    fun getApiVersion() = Build.VERSION.SDK_INT

    fun getBitmapCompressFormatPng(): Bitmap.CompressFormat = Bitmap.CompressFormat.PNG

    fun getBitmapCompressFormatJpeg(): Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG
}
