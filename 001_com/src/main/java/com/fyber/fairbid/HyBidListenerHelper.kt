/*
 * Turns a HyBid load failure into the fetch failure the HyBid listeners report: a no-fill HyBid
 * error is a no fill, anything else an unknown failure, with the error's message.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.FetchFailure
import net.pubnative.lite.sdk.HyBidError
import net.pubnative.lite.sdk.HyBidErrorCode

class HyBidListenerHelper {
    fun toFetchFailure(error: Throwable?): FetchFailure =
        FetchFailure(
            if ((error as? HyBidError)?.errorCode == HyBidErrorCode.NO_FILL) RequestFailure.NO_FILL else RequestFailure.UNKNOWN,
            error?.message
        )
}
