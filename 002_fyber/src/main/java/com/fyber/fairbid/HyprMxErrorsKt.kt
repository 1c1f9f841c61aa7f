/*
 * Maps HyprMX error codes onto the mediation layer's request failure categories, with any unlisted
 * code becoming UNKNOWN.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.hyprmx.android.sdk.core.HyprMXErrors

internal fun HyprMXErrors.toRequestFailure() = when (this) {
    HyprMXErrors.NO_FILL -> RequestFailure.NO_FILL
    // Display and render failures both become INTERNAL.
    HyprMXErrors.DISPLAY_ERROR -> RequestFailure.INTERNAL
    // A missing placement, ad size or placement name, and a bad banner placement name, all count
    // as configuration errors.
    HyprMXErrors.PLACEMENT_DOES_NOT_EXIST -> RequestFailure.CONFIGURATION_ERROR
    HyprMXErrors.SDK_NOT_INITIALIZED -> RequestFailure.ADAPTER_NOT_STARTED
    HyprMXErrors.AD_SIZE_NOT_SET -> RequestFailure.CONFIGURATION_ERROR
    HyprMXErrors.PLACEMENT_NAME_NOT_SET -> RequestFailure.CONFIGURATION_ERROR
    HyprMXErrors.INVALID_BANNER_PLACEMENT_NAME -> RequestFailure.CONFIGURATION_ERROR
    HyprMXErrors.AD_FAILED_TO_RENDER -> RequestFailure.INTERNAL
    else -> RequestFailure.UNKNOWN
}
