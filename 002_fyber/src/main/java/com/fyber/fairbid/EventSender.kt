/*
 * Posts analytics events over HTTP as a JSON body of the form {"events":[event]}. send turns one
 * event into JSON and adds its type id as the X-FairBid-EventId header. postEventJson wraps the
 * JSON, builds the connection and triggers it on payloadSender's executor. The given response
 * handler receives the result.
 */
package com.fyber.fairbid

import com.fyber.fairbid.http.connection.HttpClient
import com.fyber.fairbid.http.requests.JsonPostBodyProvider
import com.fyber.fairbid.http.responses.ResponseHandler
import java.util.Collections
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class EventSender(
    val payloadSender: ExecutorHolder,
    val logger: LogSink
) {
    fun <T> send(
        event: AnalyticsEvent,
        responseHandler: ResponseHandler<T>
    ) {
        // If toJson throws JSONException, the error is logged and no request is made.
        try {
            postEventJson(
                event.toJson(),
                responseHandler,
                Collections.singletonMap(
                    "X-FairBid-EventId", event.eventType.id.toString()
                )
            )
        } catch (e: JSONException) {
            logger.error("Sending event ${event.eventType.id} failed on attaching data: ${e.message}")
        }

    }

    fun <T> postEventJson(
        eventDataJSON: JSONObject,
        responseHandler: ResponseHandler<T>,
        headers: Map<String, String>
    ) {
        val data = JSONObject()
        val events = JSONArray()
        events.put(eventDataJSON)

        // If this put fails, the error is logged but the request is still sent with whatever data
        // holds.
        try {
            data.put("events", events)
        } catch (e: JSONException) {
            logger.error("Sending events failed: ${e.message}")
        }

        // trigger runs the request on payloadSender.executor, so this method does not wait for the
        // response.
        HttpClient.createHttpConnectionBuilder<T>("https://events.example/event")
            .withPostBodyProvider(JsonPostBodyProvider(data))
            .withHeaders(headers)
            .withResponseHandler(responseHandler)
            .build()
            .trigger(payloadSender.executor)
    }
}
