/*
 * Routes a failed banner request into the future it wraps, logging the error message before
 * completing the future exceptionally.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Logger

/**
 * Sets the error of a failed banner request as the exception of the given future.
 */
internal class BannerFutureErrorHandler(private val future: SettableFuture<*>) : RequestErrorCallback {
    override fun onRequestFailed(error: Throwable) {
        Logger.debug(
            """
                |BannerView - Banner request finished with an error - ${error.message}
                |Setting its result to be used on the next time interval
            """.trimMargin()
        )

        // Whoever waits on the future receives this throwable instead of a value.
        future.setException(error)
    }
}
