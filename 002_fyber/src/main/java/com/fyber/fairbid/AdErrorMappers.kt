/*
 * Translates an AdError from the ads SDK into this library's failure types: one extension builds a
 * FetchFailure for load failures and the other builds a DisplayResult.Error for show failures, and
 * both keep the error's own message.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import sg.bigo.ads.api.AdError

/**
 * Several codes share one RequestFailure, and any unlisted code also falls to UNKNOWN. For
 * example, code 1007 yields BAD_CREDENTIALS and 2004 yields UNKNOWN.
 */
internal fun AdError.toFetchFailure() = FetchFailure(
    when (code) {
        1000 -> RequestFailure.CONFIGURATION_ERROR
        1001, 1007 -> RequestFailure.BAD_CREDENTIALS
        1002, 1006 -> RequestFailure.UNKNOWN
        1003 -> RequestFailure.NETWORK_ERROR
        1004 -> RequestFailure.NO_FILL
        1005 -> RequestFailure.INTERNAL
        2000, 2003 -> RequestFailure.TIMEOUT
        2001 -> RequestFailure.UNSUPPORTED_AD_TYPE
        2002, 2004, 2005 -> RequestFailure.UNKNOWN
        else -> RequestFailure.UNKNOWN
    }, message
)

/**
 * Only codes 1003 and 2000 get specific types, so 1004 becomes INTERNAL_ERROR. The third argument
 * is always null.
 */
internal fun AdError.toDisplayError() = DisplayResult.Error(
    when (code) {
        1003 -> DisplayResult.ErrorType.REQUEST_ERROR
        2000 -> DisplayResult.ErrorType.AD_EXPIRED
        else -> DisplayResult.ErrorType.INTERNAL_ERROR
    },
    message,
    null
)
