/*
 * One analytics event on its way to the events server: the header made by the event factory, the
 * sections the reporters fill in (request, network, consent, exchange metadata, adapters, install
 * metrics, engine plugin, ad metadata, session) and free-form params. toJson gives the object that
 * is posted.
 */
package com.fyber.fairbid

import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections

data class QueuedEvent(
    val event: BaseEvent,
    var requestInfo: RequestSection?,
    var networkInfo: NetworkInfo?,
    var consentInfo: ConsentInfo?,
    var errorMetadata: ErrorMetadata?,
    var adapterInfos: List<Any>?,
    var installMetrics: Map<String, Any?>?,
    var frameworkInfo: FrameworkInfo?,
    var metadataProvider: MetadataProvider?,
    var sessionInfo: Map<String, Any?>?,
    val params: MutableMap<String, Any?> = Collections.synchronizedMap(LinkedHashMap())
) {

    /**
     * The params, under the names some reporters fill them.
     */
    val customParams: MutableMap<String, Any?>
        get() = params
    val data: MutableMap<String, Any?>
        get() = params
    val details: MutableMap<String, Any?>
        get() = params
    val customData: MutableMap<String, Any?>
        get() = params

    val eventType: SdkEventCode
        get() = SdkEventCode.values().first { it.code == event.eventId }

    fun toJson(): JSONObject = JSONObject().apply {
        event.toMap().forEach { (key, value) -> put(key, value ?: JSONObject.NULL) }
        requestInfo?.let { put("request", JSONObject(it.toMap())) }
        networkInfo?.let { put("network", JSONObject(it.getNetworkParams())) }
        consentInfo?.let { put("consent", JSONObject(it.toMap())) }
        errorMetadata?.let { put("metadata", JSONObject(it.toMap())) }
        adapterInfos?.let { put("adapters", JSONArray(it)) }
        installMetrics?.let { put("install_metrics", JSONObject(it)) }
        frameworkInfo?.let { put("framework", JSONObject(it.toMap())) }
        metadataProvider?.let { provider -> put("ad_metadata", JSONObject(provider.getInterceptorData() as Map<*, *>)) }
        sessionInfo?.let { put("session", JSONObject(it)) }
        val custom = synchronized(params) { LinkedHashMap(params) }
        put("custom_params", JSONObject().also { json -> custom.forEach { (k, v) -> json.put(k, v ?: JSONObject.NULL) } })
    }
}

/**
 * The event as the senders and enrichers know it.
 */
typealias AnalyticsEvent = QueuedEvent
