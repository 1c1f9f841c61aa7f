/*
 * Translates marketplace ad-load errors into FairBid request failures, grouping readiness, parsing
 * and validation problems as internal errors; any other constant becomes UNKNOWN.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdLoadError

fun MarketplaceAdLoadError.toRequestFailure(): RequestFailure = when (this) {
    MarketplaceAdLoadError.FAILED_TO_LOAD_AD -> RequestFailure.UNAVAILABLE
    MarketplaceAdLoadError.UNSUPPORTED_AD_TYPE -> RequestFailure.CONFIGURATION_ERROR
    MarketplaceAdLoadError.FMP_NOT_READY_TO_LOAD_ADS -> RequestFailure.INTERNAL
    MarketplaceAdLoadError.FAILED_TO_PARSE_AD_CONTENT -> RequestFailure.INTERNAL
    MarketplaceAdLoadError.RESPONSE_VALIDATION_FAILED -> RequestFailure.INTERNAL
    else -> RequestFailure.UNKNOWN
}
