/*
 * Turns a Pangle load error code into a fetch failure: code 20001 (no ad) is a no fill, any other
 * code an unknown failure; the SDK message is kept when there is one.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.FetchFailure

object PangleErrorFactory {
    private const val NO_AD = 20001

    fun createFetchFailure(code: Int, message: String?): FetchFailure = FetchFailure(
        if (code == NO_AD) RequestFailure.NO_FILL else RequestFailure.UNKNOWN,
        message ?: "Pangle error $code"
    )
}
