/*
 * Adds a listener to an event stream, to be called on the given executor for every event the
 * stream sends from then on; the listener is returned so it can be removed later.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.EventStream
import java.util.concurrent.Executor

object EventStreamUtils {
    @JvmStatic
    fun <T> listen(
        stream: EventStream<T>,
        executor: Executor,
        listener: EventStream.EventListener<T>
    ): EventStream.EventListener<T> = stream.subscribe(executor, listener)
}
