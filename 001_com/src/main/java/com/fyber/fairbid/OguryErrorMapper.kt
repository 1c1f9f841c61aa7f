/*
 * Maps an Ogury ad load error to a FairBid request failure: the no-fill code becomes NO_FILL, any
 * other error (or none) UNKNOWN.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.ogury.ad.OguryAdError

object OguryErrorMapper {
    fun isNoFill(error: OguryAdError?): Boolean = error?.code == OguryAdError.NO_FILL

    fun toRequestFailure(error: OguryAdError?): RequestFailure =
        if (isNoFill(error)) RequestFailure.NO_FILL else RequestFailure.UNKNOWN
}
