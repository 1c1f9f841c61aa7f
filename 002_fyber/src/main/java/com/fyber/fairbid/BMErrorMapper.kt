/*
 * Converts a BidMachine BMError into a failed DisplayResult by mapping its numeric code to a
 * display error type and a request failure, keeping the error's message.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.DisplayResult
import io.bidmachine.utils.BMError

object BMErrorMapper {

    @JvmStatic
    fun BMError.toDisplayResult(): DisplayResult {
        val errorType = when (code) {
            // Codes 109 and 110 map identically to REQUEST_ERROR with UNKNOWN, while 108 and every
            // unlisted code give INTERNAL_ERROR with INTERNAL; for example, a code of 999 falls to
            // the else branch.
            102 -> DisplayResult.Error(
                DisplayResult.ErrorType.TIMEOUT,
                message, RequestFailure.TIMEOUT
            )

            100 -> DisplayResult.Error(
                DisplayResult.ErrorType.REQUEST_ERROR,
                message, RequestFailure.NETWORK_ERROR
            )

            107 -> DisplayResult.Error(
                DisplayResult.ErrorType.AD_EXPIRED,
                message, RequestFailure.UNAVAILABLE
            )

            108 -> DisplayResult.Error(
                DisplayResult.ErrorType.INTERNAL_ERROR, message, RequestFailure.INTERNAL
            )

            109 -> DisplayResult.Error(
                DisplayResult.ErrorType.REQUEST_ERROR, message, RequestFailure.UNKNOWN
            )

            110 -> DisplayResult.Error(
                DisplayResult.ErrorType.REQUEST_ERROR, message, RequestFailure.UNKNOWN
            )

            else -> DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, message, RequestFailure.INTERNAL)
        }
        return DisplayResult(errorType)
    }
}
