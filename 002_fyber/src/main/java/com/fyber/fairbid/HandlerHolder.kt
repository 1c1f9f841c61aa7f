/*
 * Lazily builds a dispatcher and a queue over one shared handler.
 */
package com.fyber.fairbid

import android.os.Handler

class HandlerHolder(val handler: Handler) {
    val dispatcherLazy = lazy { HandlerDispatcher(handler) }

    val queueLazy =
        lazy { HandlerQueue(handler) }
}
