/*
 * Collects the webview and load interceptor contents of a metadata report as JSON objects keyed by
 * source. Absent contents are left out, so when both are null the map is empty.
 */
package com.fyber.fairbid

import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import org.json.JSONObject

internal class InterceptorMetadataProvider(
    private val metadataReport: MetadataReport
) : MetadataProvider {
    override fun getInterceptorData(): Map<String, JSONObject> {
        val loggedData = mutableMapOf<String, JSONObject>()

        metadataReport.webviewInterceptorContent?.let {
            loggedData["webview_interceptor"] = JSONObject(it)
        }

        metadataReport.loadInterceptorContent?.let {
            loggedData["load_interceptor"] = JSONObject(it)
        }

        return loggedData
    }
}
