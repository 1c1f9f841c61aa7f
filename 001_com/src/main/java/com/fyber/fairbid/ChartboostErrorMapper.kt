/*
 * Translates Chartboost cache (fetch) errors and show errors into this SDK's failure types.
 * mapCacheError wraps a FetchFailure holding a RequestFailure category. mapShowError builds a
 * DisplayResult.Error with an error type, a message and a RequestFailure.
 */
package com.fyber.fairbid

import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.ShowError
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure

internal class ChartboostErrorMapper {
    companion object {
        /**
         * A null error gives a null code, which falls to the else branch, as does any unlisted
         * code; both produce UNKNOWN with "Unknown failure". Internet, network and asset-download
         * codes all become NETWORK_ERROR. Session-not-started and banner-disabled both become
         * CONFIGURATION_ERROR. The message is the error's toString().
         */
        fun mapCacheError(e: CacheError?): FetchFailureHolder {
            return when (e?.code) {
                CacheError.Code.INTERNAL -> FetchFailureHolder(FetchFailure(RequestFailure.INTERNAL, e.toString()))
                CacheError.Code.INTERNET_UNAVAILABLE -> FetchFailureHolder(FetchFailure(RequestFailure.NETWORK_ERROR, e.toString()))
                CacheError.Code.NETWORK_FAILURE -> FetchFailureHolder(FetchFailure(RequestFailure.NETWORK_ERROR, e.toString()))
                CacheError.Code.NO_AD_FOUND -> FetchFailureHolder(FetchFailure(RequestFailure.NO_FILL, e.toString()))
                CacheError.Code.SESSION_NOT_STARTED -> FetchFailureHolder(FetchFailure(RequestFailure.CONFIGURATION_ERROR, e.toString()))
                CacheError.Code.SERVER_ERROR -> FetchFailureHolder(FetchFailure(RequestFailure.REMOTE_ERROR, e.toString()))
                CacheError.Code.ASSET_DOWNLOAD_FAILURE -> FetchFailureHolder(FetchFailure(RequestFailure.NETWORK_ERROR, e.toString()))
                CacheError.Code.BANNER_DISABLED -> FetchFailureHolder(FetchFailure(RequestFailure.CONFIGURATION_ERROR, e.toString()))
                CacheError.Code.BANNER_VIEW_IS_DETACHED -> FetchFailureHolder(FetchFailure(RequestFailure.INTERNAL, e.toString()))
                else -> FetchFailureHolder(
                    FetchFailure(
                        RequestFailure.UNKNOWN,
                        "Unknown failure"
                    )
                )
            }
        }

        /**
         * The message is the wrapped exception's message, or "" when there is no exception or
         * message. Most codes use the INTERNAL_ERROR type and differ only in the RequestFailure
         * value.
         */
        fun mapShowError(e: ShowError): DisplayResult.Error = when (e.code) {
            ShowError.Code.INTERNAL -> DisplayResult.Error(
                DisplayResult.ErrorType.INTERNAL_ERROR,
                e.exception?.message ?: "",
                RequestFailure.INTERNAL
            )

            ShowError.Code.PRESENTATION_FAILURE -> DisplayResult.Error(
                DisplayResult.ErrorType.INTERNAL_ERROR,
                e.exception?.message ?: "",
                RequestFailure.INTERNAL
            )

            ShowError.Code.INTERNET_UNAVAILABLE -> DisplayResult.Error(
                DisplayResult.ErrorType.INTERNAL_ERROR,
                e.exception?.message ?: "",
                RequestFailure.NETWORK_ERROR
            )

            ShowError.Code.BANNER_VIEW_IS_DETACHED -> DisplayResult.Error(
                DisplayResult.ErrorType.INTERNAL_ERROR,
                e.exception?.message ?: "",
                RequestFailure.INTERNAL
            )

            // Having no cached ad is treated as an expired ad, with NO_FILL as the request
            // failure.
            ShowError.Code.NO_CACHED_AD -> DisplayResult.Error(
                DisplayResult.ErrorType.AD_EXPIRED,
                e.exception?.message ?: "",
                RequestFailure.NO_FILL
            )

            ShowError.Code.SESSION_NOT_STARTED -> DisplayResult.Error(
                DisplayResult.ErrorType.INTERNAL_ERROR,
                e.exception?.message ?: "",
                RequestFailure.CONFIGURATION_ERROR
            )

            // Here BANNER_DISABLED maps to INTERNAL, while mapCacheError maps the same code to
            // CONFIGURATION_ERROR.
            ShowError.Code.BANNER_DISABLED -> DisplayResult.Error(
                DisplayResult.ErrorType.INTERNAL_ERROR,
                e.exception?.message ?: "",
                RequestFailure.INTERNAL
            )

            // Showing an ad that is already visible is reported as reuse of the ad.
            ShowError.Code.AD_ALREADY_VISIBLE -> DisplayResult.Error(
                DisplayResult.ErrorType.AD_REUSED,
                e.exception?.message ?: "",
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
