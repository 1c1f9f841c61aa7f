/*
 * Supplies the ad metadata that the ad-transparency interceptors captured, keyed by the
 * interceptor it came from.
 */
package com.fyber.fairbid

import org.json.JSONObject

interface MetadataProvider {
    fun getInterceptorData(): Map<String, JSONObject>
}
