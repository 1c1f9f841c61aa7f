/*
 * Helpers for the ad adapter that map an ad error code to a display error, derive a hashed device
 * id, choose a banner size and write request details into a bundle. The banner form of
 * putRequestInfo calls the plain form first and then getBannerAdSize, so both forms follow the
 * same size rules. The functions keep no state between calls.
 */
package com.fyber.fairbid

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdSize
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import kotlin.text.startsWith

object AdUtils {
    @JvmStatic
    fun toDisplayError(e: AdError?): DisplayResult.Error {
        // A null error gives a null code and lands in the else branch, as does any code outside 0
        // to 4; every branch passes null as the third argument.
        val displayResult: DisplayResult.Error = when (e?.code) {
            0 -> {
                DisplayResult.Error(
                    DisplayResult.ErrorType.INTERNAL_ERROR,
                    "Something happened internally",
                    null,
                )
            }
            1 -> {
                DisplayResult.Error(
                    DisplayResult.ErrorType.AD_REUSED,
                    "The ad has already been shown. Fullscreen ad objects are one-time use objects and can only be shown once. Instantiate and load a new fullscreen ad object to display a new ad",
                    null,
                )
            }
            2 -> {
                DisplayResult.Error(
                    DisplayResult.ErrorType.NOT_READY,
                    "The ad has not been successfully loaded",
                    null,
                )
            }
            3 -> {
                DisplayResult.Error(
                    DisplayResult.ErrorType.APP_NOT_FOREGROUND,
                    "The ad can not be shown when the app is not in foreground",
                    null,
                )
            }
            4 -> {
                DisplayResult.Error(
                    DisplayResult.ErrorType.AD_EXPIRED,
                    "There was an error on show",
                    null,
                )
            }
            else -> {
                DisplayResult.Error(
                    DisplayResult.ErrorType.INTERNAL_ERROR,
                    "Unknown",
                    null,
                )
            }
        }
        return displayResult
    }

    @JvmStatic
    fun getHashedDeviceId(context: Context): String? {
        val androidId =
            context.contentResolver?.let { resolver ->
                Settings.Secure.getString(
                    resolver,
                    Settings.Secure.ANDROID_ID,
                )
            }
        // Both a missing ANDROID_ID and a device name starting with "generic" hash the fixed text
        // "emulator", so all such devices share one id.
        val deviceId = if (androidId == null) "emulator"
        else if (Build.DEVICE.startsWith("generic")) "emulator"
        else androidId

        // The MD5 lookup is attempted twice before giving up
        repeat(2) {
            try {
                val md5 = MessageDigest.getInstance("MD5").apply {
                    update(deviceId.toByteArray())
                }
                // Signum 1 keeps the number positive, and BigInteger drops leading zero bytes, so
                // %032X pads it back to 32 uppercase hex digits; a digest starting with 0x00 still
                // gives exactly 32 characters.
                return String.format(Locale.US, "%032X", BigInteger(1, md5.digest()))
            } catch (e: NoSuchAlgorithmException) {
                // try again
            } catch (e: ArithmeticException) {
                // An ArithmeticException gives up at once, without the second attempt.
                return null
            }
        }
        // Reached only when both attempts threw NoSuchAlgorithmException.
        return null
    }

    @JvmStatic
    fun getBannerAdSize(context: Context, screenUtils: ScreenUtils, options: InternalBannerOptions?) : AdSize {
        // MREC takes priority over the adaptive flag; null options skip both checks and fall
        // through to BANNER or LEADERBOARD.
        if (options?.bannerSize == BannerSize.MREC) {
            return AdSize.MEDIUM_RECTANGLE
        }
        var density = screenUtils.screenDensity
        var screenWidth = screenUtils.screenWidth
        if (options != null && options.isAdaptive) {
            val adWidth: Int
            val container = options.container
            if (container != null) {
                // The width is divided by density and truncated, so a width of 1080 at density 3.0
                // gives 360.
                adWidth = (container.width / density).toInt()
            } else {
                // Without a container, the full screen width is used instead.
                adWidth = (screenWidth / density).toInt()
            }
            return AdSize .getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
        } else {
            if (screenUtils.isTablet) {
                return AdSize.LEADERBOARD
            } else {
                return AdSize.BANNER
            }
        }
    }

    @JvmStatic
    fun putRequestInfo(
        baseBundle: Bundle,
        requestInfo: Pair<Boolean, String?>?,
        isQueryInfoRequester: Boolean,
    ) {
        // Nothing is written when requestInfo is null or its first value is false; in a hybrid
        // setup the request id is stored even when it is null.
        requestInfo?.let { (isHybridSetup, placementReqId) ->
            if (isHybridSetup) {
                baseBundle.putString(
                    "placement_req_id",
                    placementReqId,
                )
                baseBundle.putBoolean("is_hybrid_setup", true)
            }
        }
        if (isQueryInfoRequester) {
            baseBundle.putString("query_info_type", "requester_type_2")
        }
    }

    /**
     * The banner form: the request info as above, then the adaptive width and height of the
     * banner size unless the options are missing or ask for an MREC.
     */
    @JvmStatic
    fun putRequestInfo(
        baseBundle: Bundle,
        options: InternalBannerOptions?,
        context: Context,
        screenUtils: ScreenUtils,
        requestInfo: Pair<Boolean, String?>?,
        isQueryInfoRequester: Boolean,
    ) {
        putRequestInfo(baseBundle, requestInfo, isQueryInfoRequester)
        if (options != null && options.bannerSize != BannerSize.MREC) {
            val adSize = getBannerAdSize(context, screenUtils, options)
            // For non-adaptive options these keys receive the fixed BANNER or LEADERBOARD
            // dimensions rather than an adaptive size.
            baseBundle.putInt("adaptive_banner_w", adSize.width)
            baseBundle.putInt("adaptive_banner_h", adSize.height)
        }
    }
}
