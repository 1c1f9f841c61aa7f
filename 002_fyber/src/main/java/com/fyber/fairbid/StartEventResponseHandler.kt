/*
 * Base handler for the server's reply to start event 2000. A reply with a usable init_timestamp
 * goes to the subclass's handleInitTimestamp and then releases the QueuingEventSender. A missing
 * timestamp or a request error goes to reportStartEventFailure, a lateinit callback that must be
 * assigned before any reply arrives.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import org.json.JSONException
import org.json.JSONObject
import java.io.InputStream

internal abstract class StartEventResponseHandler constructor(
    private val queuingEventSender: QueuingEventSender,
    private val logger: LogSink
) : ResponseCallbackHandler<Any>() {

    abstract fun handleInitTimestamp(sdkInitTimestamp: Long)

    lateinit var reportStartEventFailure: (statusCode: Int, errorMessage: String) -> Unit

    /**
     * An empty body becomes "{}", so parsing yields an empty object rather than failing; a
     * non-JSON body still throws JSONException.
     */
    public override fun process(statusCode: Int, contentType: String?, inputStream: InputStream): Any =
        JSONObject(StreamUtils.readToString(inputStream).takeIf { it.isNotEmpty() } ?: "{}")

    public override fun isSuccessful(statusCode: Int, rawResponse: Any?): Boolean {
        val response = rawResponse as JSONObject?
        logger.onCancel("StartEventResponseHandler - Event 2000 reported successfully - Status code: $statusCode")
        // optLong falls back to -1 when the key is missing or not numeric, so a reply without it,
        // or a literal -1, takes the failure branch.
        val initTimestamp = response?.optLong("init_timestamp", -1) ?: -1
        return if (response == null || initTimestamp == -1L) {
            logger.onCancel(
                "[StartEventResponseHandler] - The start event didn't get a valid timestamp from " +
                        "the server -> \n" + response?.toString(2)
            )
            reportStartEventFailure(statusCode, "Missing \"init_timestamp\" key on the response")
            false
        } else {
            logger.onCancel("[StartEventResponseHandler] - The start event got a valid timestamp from the server -> $initTimestamp")
            handleInitTimestamp(initTimestamp)
            // send the next queued event, or mark the sender as ready when nothing is queued
            val event = queuingEventSender.eventQueue.poll()
            if (event != null) {
                Logger.debug("[QueuingEventSender] The event ${event.type.id} will now be sent")
                queuingEventSender.send(event, false)
            } else {
                // compareAndSet only flips false to true, leaving a sender already marked ready as
                // is.
                queuingEventSender.isReady.compareAndSet(false, true)
            }
            true
        }
    }

    public override fun handleError(statusCode: Int, error: Any?, message: String) {
        val response = error as JSONObject?
        reportStartEventFailure(statusCode, message)
        var logMessage = "[StartEventResponseHandler] Error (status code: $statusCode) while sending event 2000:\nError message: $message"
        // toString(2) can throw JSONException; catching it still keeps the status and message in
        // the log. A null error appends "null".
        try {
            logMessage += "\nError feedback from server:\n${response?.toString(2)}"
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        logger.onSuccess(logMessage)
    }
}
