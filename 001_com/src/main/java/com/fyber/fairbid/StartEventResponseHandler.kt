/*
 * Handles the server's reply to the start event, event 2000. A reply is valid only if its JSON
 * holds an init_timestamp. The timestamp is handed to onInitTimestamp, and the queued event sender
 * is then released. A reply with no timestamp, or an error reply, is reported through
 * reportStartEventFailure.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import org.json.JSONException
import org.json.JSONObject
import java.io.InputStream

abstract class StartEventResponseHandler(
    private val queuingEventSender: QueuingEventSender,
    private val logger: LogSink
) : BroadcastResponseHandler() {

    /**
     * Must be assigned before any response is handled; otherwise validateResponse or
     * handleErrorResponse throws UninitializedPropertyAccessException.
     */
    lateinit var reportStartEventFailure: (statusCode: Int, rawResponse: String?) -> Unit

    abstract fun onInitTimestamp(timestamp: Long)

    override fun process(
        statusCode: Int,
        responseMessage: String?,
        inputStream: InputStream
    ): JSONObject =
        JSONObject(StreamReader.readStream(inputStream).takeIf { it.isNotEmpty() } ?: "{}")

    override fun validateResponse(statusCode: Int, response: Any?): Boolean {
        val data = (response as JSONObject?)

        logger.debug("StartEventResponseHandler - Event 2000 reported successfully - Status code: $statusCode")

        // -1 marks the timestamp as missing, whether the key is absent or the data is null.
        val initTimestamp = data?.optLong(
            "init_timestamp", -1
        ) ?: -1
        return if (data != null && initTimestamp != -1L) {
            logger.debug("[StartEventResponseHandler] - The start event got a valid timestamp from the server -> $initTimestamp")
            onInitTimestamp(initTimestamp)
            // send the next queued event, or let further events go out directly
            val nextEvent = queuingEventSender.eventQueue.poll()
            if (nextEvent != null) {
                Logger.debug("[QueuingEventSender] The event ${nextEvent.eventType.id} will now be sent")
                // Only one queued event is sent here; any others stay in pendingEvents.
                queuingEventSender.send(nextEvent, false)
            } else {
                // compareAndSet makes the flag go only from false to true, so a flag that is
                // already true is left unchanged.
                queuingEventSender.readyToSend.compareAndSet(false, true)
            }
            true
        } else {
            val untabbedFeedback = data?.let { it.toString(2) }
            logger.debug("[StartEventResponseHandler] - The start event didn't get a valid timestamp from the server -> \n${untabbedFeedback}")
            // The failure is reported with a fixed message that names the missing key, not with
            // the server's response.
            reportStartEventFailure(statusCode, "Missing \"init_timestamp\" key on the response")
            false
        }
    }

    override fun handleErrorResponse(
        statusCode: Int,
        errorFeedback: Any?,
        errorMessage: String?
    ) {
        val data = (errorFeedback as JSONObject?)
        // The failure is reported before the log is built, so a problem while formatting the log
        // cannot stop the report.
        reportStartEventFailure(statusCode, errorMessage)
        val logBuilder =
            StringBuilder("[StartEventResponseHandler] Error (status code: ${statusCode})")
                .append(" while sending event ")
                .append("2000")
                .append(":\nError message: ")
                .append(errorMessage)

        // toString(2) can throw JSONException; the log is then written without the server
        // feedback.
        try {
            val feedback = data?.let { d -> d.toString(2) }
            logBuilder
                .append("\n")
                .append("Error feedback from server:\n")
                .append(feedback)
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }
        logger.error(logBuilder.toString())
    }
}
