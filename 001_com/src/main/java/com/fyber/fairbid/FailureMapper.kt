/*
 * InMobi request helpers: the extras map every InMobi request is given (it adds no entries), and
 * the fetch failure for a failed InMobi request (no fill, or unknown for any other status), keeping
 * InMobi's message.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.inmobi.ads.InMobiAdRequestStatus

internal object FailureMapper {
    val extras: Map<String, String>
        get() = emptyMap()

    fun toFetchFailure(status: InMobiAdRequestStatus): FetchFailure =
        FetchFailure(
            when (status.statusCode) {
                InMobiAdRequestStatus.StatusCode.NO_FILL -> RequestFailure.NO_FILL
                else -> RequestFailure.UNKNOWN
            },
            status.message
        )
}
