/*
 * Turns HTTP response callbacks into plain success or failure signals for registered listeners.
 * Subclasses decide what counts as success and how errors are handled. onError runs handleError
 * before any listener hears of the failure.
 */
package com.fyber.fairbid

import com.fyber.fairbid.http.responses.ResponseHandler

internal abstract class ResponseCallbackHandler<T> : ResponseHandler<T> {
    /**
     * A hash set, so a listener registered twice is still notified only once per response.
     */
    private val listeners = HashSet<ResponseListener>()

    fun addCallback(callback: com.fyber.fairbid.RetryingTask) {
        listeners.add(callback)
    }

    // Responses that isSuccessful rejects are reported to the listeners as failures.
    override fun onSuccess(statusResponse: Int, headers: Map<String, List<String>>, response: T?) {
        // Only the status and body reach isSuccessful; headers are ignored.
        if (isSuccessful(statusResponse, response)) {
            listeners.forEach { it.onSuccess() }
        } else {
            listeners.forEach { it.onFailure() }
        }
    }

    override fun onError(
        statusCode: Int,
        headers: Map<String, List<String>>,
        response: T?,
        errorMessage: String?
    ) {
        handleError(statusCode, response, errorMessage)
        listeners.forEach { it.onFailure() }
    }

    abstract fun isSuccessful(statusCode: Int, response: T?): Boolean
    abstract fun handleError(statusCode: Int, response: T?, errorMessage: String?)

    interface ResponseListener {
        fun onSuccess()
        fun onFailure()
    }
}
