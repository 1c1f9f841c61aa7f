/*
 * Translates Chartboost cache and show error events into FairBid's own failure types. Fetch
 * failures become a FetchFailureHolder, and display failures become a DisplayResult.Error. Both
 * methods are stateless lookups keyed on the SDK error code. An else branch catches any code that
 * is not listed. Several SDK codes collapse into one RequestFailure, so callers can only tell them
 * apart by the message text.
 */
package com.fyber.fairbid

import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.ShowError
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure

internal object AdErrorMapper {

    /**
     * A null cacheError makes the when subject null, so it lands in the else branch and yields
     * UNKNOWN with fixed text. For every listed code, the message is cacheError.toString().
     */
    fun fromCacheError(cacheError: CacheError?): FetchFailureHolder {
        return when (cacheError?.code) {
            CacheError.Code.INTERNAL -> {
                FetchFailureHolder(
                    FetchFailure(
                        RequestFailure.INTERNAL,
                        cacheError.toString()
                    )
                )
            }
            // INTERNET_UNAVAILABLE, NETWORK_FAILURE and ASSET_DOWNLOAD_FAILURE all map to
            // NETWORK_ERROR.
            CacheError.Code.INTERNET_UNAVAILABLE -> {
                FetchFailureHolder(
                    FetchFailure(
                        RequestFailure.NETWORK_ERROR,
                        cacheError.toString()
                    )
                )
            }
            CacheError.Code.NETWORK_FAILURE -> {
                FetchFailureHolder(
                    FetchFailure(
                        RequestFailure.NETWORK_ERROR,
                        cacheError.toString()
                    )
                )
            }
            CacheError.Code.NO_AD_FOUND -> {
                FetchFailureHolder(
                    FetchFailure(
                        RequestFailure.NO_FILL,
                        cacheError.toString()
                    )
                )
            }
            // On fetch, SESSION_NOT_STARTED and BANNER_DISABLED both count as configuration
            // errors. The show mapping below treats SESSION_NOT_STARTED as INTERNAL instead.
            CacheError.Code.SESSION_NOT_STARTED -> {
                FetchFailureHolder(
                    FetchFailure(
                        RequestFailure.CONFIGURATION_ERROR,
                        cacheError.toString()
                    )
                )
            }
            // Server-side failures get REMOTE_ERROR, a failure type that no show error maps to.
            CacheError.Code.SERVER_ERROR -> {
                FetchFailureHolder(
                    FetchFailure(
                        RequestFailure.REMOTE_ERROR,
                        cacheError.toString()
                    )
                )
            }
            CacheError.Code.ASSET_DOWNLOAD_FAILURE -> {
                FetchFailureHolder(
                    FetchFailure(
                        RequestFailure.NETWORK_ERROR,
                        cacheError.toString()
                    )
                )
            }
            CacheError.Code.BANNER_DISABLED -> {
                FetchFailureHolder(
                    FetchFailure(
                        RequestFailure.CONFIGURATION_ERROR,
                        cacheError.toString()
                    )
                )
            }
            CacheError.Code.BANNER_VIEW_IS_DETACHED -> {
                FetchFailureHolder(
                    FetchFailure(
                        RequestFailure.INTERNAL,
                        cacheError.toString()
                    )
                )
            }
            else -> FetchFailureHolder(
                FetchFailure(
                    RequestFailure.UNKNOWN,
                    "Unknown failure"
                )
            )
        }
    }

    fun fromShowError(event: ShowError
    ): DisplayResult.Error {
        // Uses the exception's message, or empty text when the exception or its message is
        // missing. The else branch ignores this value and reports "Unknown error" instead.
        val error = event.exception?.message ?: ""

        // Each branch pairs an ErrorType with a RequestFailure. Every listed code uses
        // INTERNAL_ERROR as the type except NO_CACHED_AD and AD_ALREADY_VISIBLE.
        return when (event.code) {
            ShowError.Code.INTERNAL -> DisplayResult.Error(
                DisplayResult.ErrorType.INTERNAL_ERROR,
                error,
                RequestFailure.INTERNAL
            )
            ShowError.Code.SESSION_NOT_STARTED -> DisplayResult.Error(
                DisplayResult.ErrorType.INTERNAL_ERROR,
                error,
                RequestFailure.INTERNAL
            )
            // The type stays INTERNAL_ERROR, but the failure is NETWORK_ERROR, so both fields must
            // be read to see the network cause.
            ShowError.Code.INTERNET_UNAVAILABLE -> DisplayResult.Error(
                DisplayResult.ErrorType.INTERNAL_ERROR,
                error,
                RequestFailure.NETWORK_ERROR
            )
            ShowError.Code.PRESENTATION_FAILURE -> DisplayResult.Error(
                DisplayResult.ErrorType.INTERNAL_ERROR,
                error,
                RequestFailure.INTERNAL
            )
            // A missing cached ad is reported as an expired ad, with NO_FILL as the failure.
            ShowError.Code.NO_CACHED_AD -> DisplayResult.Error(
                DisplayResult.ErrorType.AD_EXPIRED,
                error,
                RequestFailure.NO_FILL
            )
            ShowError.Code.BANNER_DISABLED -> DisplayResult.Error(
                DisplayResult.ErrorType.INTERNAL_ERROR,
                error,
                RequestFailure.CONFIGURATION_ERROR
            )
            ShowError.Code.BANNER_VIEW_IS_DETACHED -> DisplayResult.Error(
                DisplayResult.ErrorType.INTERNAL_ERROR,
                error,
                RequestFailure.INTERNAL
            )
            // Showing an ad that is already on screen is reported as AD_REUSED, with an INTERNAL
            // failure.
            ShowError.Code.AD_ALREADY_VISIBLE -> DisplayResult.Error(
                DisplayResult.ErrorType.AD_REUSED,
                error,
                RequestFailure.INTERNAL
            )
            else -> DisplayResult.Error(
                DisplayResult.ErrorType.INTERNAL_ERROR,
                "Unknown error",
                RequestFailure.UNKNOWN
            )
        }
    }
}
