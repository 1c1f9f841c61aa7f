/*
 * Converts an AdError into a FairBid RequestFailure by its numeric error code, through a static
 * helper that Java can call.
 */
package com.fyber.fairbid

import com.facebook.ads.AdError
import com.fyber.fairbid.ads.RequestFailure

abstract class FacebookErrorMapper {
    companion object {
        // Maps Audience Network error codes to FairBid request failures
        @JvmStatic
        fun toRequestFailure(error: AdError): RequestFailure =
            when(error.errorCode) {
                // Two codes share NO_FILL, and any code not listed becomes UNKNOWN.
                2000 -> RequestFailure.REMOTE_ERROR
                2001 -> RequestFailure.INTERNAL
                1000 -> RequestFailure.NETWORK_ERROR
                1001, 1002 -> RequestFailure.NO_FILL
                else -> RequestFailure.UNKNOWN

            }
    }
}
