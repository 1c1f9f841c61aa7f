/*
 * Rewrites the URL of every request HttpClient builds, for example to point the SDK at a test
 * server. The query parameters are appended after the rewrite.
 */
package com.fyber.fairbid.http.overrider

fun interface RequestOverrider {
    fun overrideUrl(method: String, url: String): String
}
