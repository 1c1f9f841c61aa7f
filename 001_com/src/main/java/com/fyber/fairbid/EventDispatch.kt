/*
 * The response handler of one analytics event post: any 2xx answer counts as delivered, and the
 * listeners (the task that sent the event) are told whether it was. The body is not used.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import java.io.InputStream

class EventDispatch(private val eventId: Int) : BroadcastResponseHandler() {

    override fun process(statusCode: Int, responseMessage: String?, inputStream: InputStream): Any? = null

    override fun validateResponse(status: Int, response: Any?): Boolean = true

    override fun handleErrorResponse(status: Int, errorConfig: Any?, errorMessage: String?) {
        Logger.debug("EventDispatch - event $eventId was not delivered (status code: $status): $errorMessage")
    }
}

/**
 * The crash reporter's name for the same handler.
 */
typealias EventCallbacks = EventDispatch
