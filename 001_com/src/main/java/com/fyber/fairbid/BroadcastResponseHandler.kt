/*
 * Lets one HTTP response handler notify many `ResponseListener`s, with subclasses deciding what
 * counts as a valid response.
 */
package com.fyber.fairbid

import com.fyber.fairbid.http.responses.ResponseHandler
import java.util.HashSet

/**
 * Forwards the outcome of every response to all registered listeners.
 */
abstract class BroadcastResponseHandler : ResponseHandler<Any?> {
    val listeners: HashSet<ResponseListener> = HashSet()
    val callbacks: HashSet<ResponseListener>
        get() = listeners
    /**
     * A call that reached the server still counts as a failure when `validateResponse` rejects its
     * status or body.
     */
    override fun onSuccess(status: Int, headers: Map<String, List<String>>, response: Any?) {
        if (validateResponse(status, response)) {
            listeners.forEach {
                it.onSuccess()
            }
        } else {
            listeners.forEach {
                it.onFailure()
            }
        }
    }

    override fun onError(
        status: Int,
        headers: Map<String, List<String>>,
        errorConfig: Any?,
        errorMessage: String?
    ) {
        // The subclass handles the error first, and only then is every listener told of the
        // failure.
        handleErrorResponse(status, errorConfig, errorMessage)
        listeners.forEach {
            it.onFailure()
        }
    }
    abstract fun validateResponse(status: Int, response: Any?): Boolean
    abstract fun handleErrorResponse(status: Int, errorConfig: Any?, errorMessage: String?)
}
