/*
 * Collects the report's webview and load interceptor contents into a map of parsed JSON objects
 * under fixed keys, skipping any content that is null.
 */
package com.fyber.fairbid

import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import org.json.JSONObject

internal class InterceptorMetadataProvider( private val metadataReport: MetadataReport) : InterceptorReportSource{

    override fun reports(): Map<String, JSONObject> {
        // A LinkedHashMap keeps the webview entry ahead of the load entry when iterated.
        val reportMap = LinkedHashMap<String, JSONObject>()

        metadataReport.webviewInterceptorContent?.let {
            reportMap.put(
                "webview_interceptor",
                JSONObject(it)
            )
        }

        metadataReport.loadInterceptorContent?.let {
            reportMap.put(
                "load_interceptor",
                JSONObject(it)
            )
        }

        return reportMap
    }
}
