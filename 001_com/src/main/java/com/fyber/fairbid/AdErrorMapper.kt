/*
 * Converts ad errors from the imported ad library into FairBid fetch failures and display errors,
 * keeping the error message.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure

import sg.bigo.ads.api.AdError

/**
 * Two codes map to bad credentials and two map to timeout. Any unlisted code becomes UNKNOWN; for
 * example, 1002 gives UNKNOWN.
 */
fun AdError.toFetchFailure(): FetchFailure =
    FetchFailure(
        when (code) {
            1000 -> RequestFailure.CONFIGURATION_ERROR
            1001 -> RequestFailure.BAD_CREDENTIALS
            1007 -> RequestFailure.BAD_CREDENTIALS
            1003 -> RequestFailure.NETWORK_ERROR
            1004 -> RequestFailure.NO_FILL
            1005 -> RequestFailure.INTERNAL
            2000 -> RequestFailure.TIMEOUT
            2003 -> RequestFailure.TIMEOUT
            2001 -> RequestFailure.UNSUPPORTED_AD_TYPE
            else -> RequestFailure.UNKNOWN
        }, message
    )

/**
 * Display errors distinguish only two codes; every other code, including 1004, becomes an internal
 * error with no cause attached.
 */
fun AdError.toDisplayResultError(): DisplayResult.Error =
    DisplayResult.Error(
        when (code) {
            1003 -> DisplayResult.ErrorType.REQUEST_ERROR
            2000 -> DisplayResult.ErrorType.AD_EXPIRED
            else -> DisplayResult.ErrorType.INTERNAL_ERROR
        }, message, null
    )
