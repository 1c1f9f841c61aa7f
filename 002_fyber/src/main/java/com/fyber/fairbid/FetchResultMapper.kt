/*
 * Sorts a fetch result into a FetchStatus: a success is FILL, and a failure is mapped by its
 * RequestFailure type.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.FetchResult

internal fun FetchResult.toResultStatus(): FetchStatus? {
    if (isSuccess) {
        return FetchStatus.FILL
    }

    // Eight failure types all become ADAPTER_ERROR, and a missing fetchFailure or any unlisted
    // type gives null. For example, a failed result whose errorType is TIMEOUT returns
    // FetchStatus.TIMEOUT.
    return when (fetchFailure?.errorType) {
        RequestFailure.ADAPTER_NOT_STARTED,
        RequestFailure.BAD_CREDENTIALS,
        RequestFailure.CONFIGURATION_ERROR,
        RequestFailure.INTERNAL,
        RequestFailure.NETWORK_ERROR,
        RequestFailure.REMOTE_ERROR,
        RequestFailure.UNAVAILABLE,
        RequestFailure.UNKNOWN -> FetchStatus.ADAPTER_ERROR
        RequestFailure.NO_FILL -> FetchStatus.NO_FILL
        RequestFailure.SKIPPED -> FetchStatus.SKIPPED
        RequestFailure.TIMEOUT -> FetchStatus.TIMEOUT
        RequestFailure.CAPPED -> FetchStatus.CAPPED
        RequestFailure.UNSUPPORTED_AD_TYPE -> FetchStatus.UNSUPPORTED_AD_TYPE
        else -> null
    }
}
