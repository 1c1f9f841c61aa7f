/*
 * Turns numeric Vungle SDK error codes into RequestFailure categories and holds fixed facts about
 * the Vungle integration: supported ad types, required permissions and activity class names. Any
 * code not listed maps to NO_FILL, the same result as 10001.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.internal.Constants
import com.vungle.ads.VungleError
import java.util.EnumSet

internal object VungleErrorMapper {
    @JvmStatic
    fun map(error: VungleError): RequestFailure {
        // Numeric Vungle SDK error codes
        return when (error.code) {
            0 -> RequestFailure.UNKNOWN

            135,
            201,
            10013,
            10028,
            10034 -> RequestFailure.CONFIGURATION_ERROR

            3,
            101,
            304,
            500,
            10003,
            10010,
            10015,
            10019,
            10031,
            10032 -> RequestFailure.INTERNAL

            10011,
            10014,
            10020,
            10024,
            10033 -> RequestFailure.NETWORK_ERROR

            10001 -> RequestFailure.NO_FILL
            // Codes 6 and 2005 are the only ones reported as the adapter not being started.
            6,
            2005 -> RequestFailure.ADAPTER_NOT_STARTED

            else -> RequestFailure.NO_FILL
        }
    }

    @JvmField
    internal val supportedAdTypes: EnumSet<Constants.AdType> =
        EnumSet.of(
            Constants.AdType.INTERSTITIAL,
            Constants.AdType.REWARDED,
            Constants.AdType.BANNER,
        )

    @JvmField
    internal val requiredPermissions =
        listOf(
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.INTERNET",
        )

    @JvmField
    internal val vungleActivityClasses =
        listOf("com.vungle.ads.internal.ui.VungleActivity")
}
