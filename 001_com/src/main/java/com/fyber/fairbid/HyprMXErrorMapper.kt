/*
 * Maps HyprMXErrors values to RequestFailure. No fill stays NO_FILL, and display and render
 * failures become INTERNAL. A missing ad size and any placement naming or lookup problem become
 * CONFIGURATION_ERROR. An uninitialized SDK becomes ADAPTER_NOT_STARTED, and any other value
 * becomes UNKNOWN.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.hyprmx.android.sdk.core.HyprMXErrors

object HyprMXErrorMapper {

    @JvmStatic
    fun toRequestFailure(error: HyprMXErrors): RequestFailure {
        return when (error) {
            HyprMXErrors.NO_FILL -> RequestFailure.NO_FILL

            HyprMXErrors.DISPLAY_ERROR -> {
                RequestFailure.INTERNAL
            }

            HyprMXErrors.AD_SIZE_NOT_SET -> {
                RequestFailure.CONFIGURATION_ERROR
            }

            HyprMXErrors.SDK_NOT_INITIALIZED -> {
                RequestFailure.ADAPTER_NOT_STARTED
            }

            HyprMXErrors.PLACEMENT_DOES_NOT_EXIST,
            HyprMXErrors.PLACEMENT_NAME_NOT_SET,
            HyprMXErrors.INVALID_BANNER_PLACEMENT_NAME -> {
                RequestFailure.CONFIGURATION_ERROR
            }

            HyprMXErrors.AD_FAILED_TO_RENDER -> {
                RequestFailure.INTERNAL
            }

            else -> RequestFailure.UNKNOWN
        }
    }
}
