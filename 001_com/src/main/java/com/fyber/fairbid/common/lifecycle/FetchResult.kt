/*
 * The outcome of one network's fetch and when it came: success, or a FetchFailure. The factory
 * stamps each result with the shared clock.
 */
package com.fyber.fairbid.common.lifecycle

import com.fyber.fairbid.internal.Utils

class FetchResult(val time: Long, val fetchFailure: FetchFailure?) {

    val isSuccess: Boolean get() = fetchFailure == null

    override fun toString(): String = "FetchResult{time=$time, fetchFailure=$fetchFailure}"

    class Factory(private val clockHelper: Utils.ClockHelper) {
        val success: FetchResult get() = FetchResult(clockHelper.currentTimeMillis, null)
        val timeout: FetchResult get() = getFailedFetchResult(FetchFailure.TIMEOUT)
        val capped: FetchResult get() = getFailedFetchResult(FetchFailure(com.fyber.fairbid.ads.RequestFailure.CAPPED, "Capped"))
        val unknown: FetchResult get() = getFailedFetchResult(FetchFailure.UNKNOWN)
        val adapterNotStarted: FetchResult get() = getFailedFetchResult(FetchFailure.ADAPTER_NOT_STARTED)

        fun getNoFill(): FetchResult = getFailedFetchResult(FetchFailure.NO_FILL)

        fun getFailedFetchResult(fetchFailure: FetchFailure): FetchResult =
            FetchResult(clockHelper.currentTimeMillis, fetchFailure)
    }
}
