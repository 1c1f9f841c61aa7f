/*
 * Maps the message of a failed Mintegral load to a FairBid request failure: the SDK's no-fill
 * message becomes NO_FILL, any other message UNKNOWN.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure

object MintegralErrorMapper {
    fun mapError(errorMessage: String): RequestFailure =
        if (errorMessage.contains("no fill", ignoreCase = true)) {
            RequestFailure.NO_FILL
        } else {
            RequestFailure.UNKNOWN
        }
}
