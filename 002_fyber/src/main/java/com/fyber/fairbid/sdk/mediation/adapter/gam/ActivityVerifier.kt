/*
 * Checks whether the ad shown in an activity matches the expected ad type. It reads the ad object
 * that GAMInterceptor pulls from the activity and maps its format string to a Constants.AdType.
 * GAMAdapter binds one instance per ad type into each AdActivityHandler it builds.
 */
package com.fyber.fairbid.sdk.mediation.adapter.gam

import android.app.Activity
import android.util.Log
import com.fyber.fairbid.GAMInterceptor
import com.fyber.fairbid.SnoopyLogger
import com.fyber.fairbid.internal.Constants

class ActivityVerifier(private val adType: Constants.AdType) : (Activity) -> Boolean {
    override fun invoke(activity: Activity): Boolean {
        // On non-GMS devices this is null, so the check below is false for every expected type. A
        // missing ad object, or any exception while reading its format, gives UNKNOWN.
        val adVerification =
            if (GAMInterceptor.deviceUtils.isGmsDevice()) {
                (GAMInterceptor.getAdObject(activity)?.let { value ->
                    runCatching {
                        when (GAMInterceptor.getAdFormat(GAMInterceptor.getAdData(value))) {
                            "interstitial_mb" -> Constants.AdType.INTERSTITIAL
                            "reward_mb" -> Constants.AdType.REWARDED
                            else -> Constants.AdType.UNKNOWN
                        }
                    }.onFailure {
                        if (SnoopyLogger.isEnabled) {
                            Log.e("Snoopy", "GAMInterceptor - Impossible to extract data from ad", it)
                        }
                    }.getOrDefault(Constants.AdType.UNKNOWN)
                } ?: Constants.AdType.UNKNOWN)
            } else null

        // Example: with adType REWARDED, a format of "reward_mb" returns true, while
        // "interstitial_mb" maps to INTERSTITIAL and returns false.
        return adVerification == adType
    }

}
