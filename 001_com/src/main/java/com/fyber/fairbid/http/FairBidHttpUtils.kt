/*
 * Shared helpers for the HTTP layer. One collapses multi-valued response headers into single
 * strings, one builds an absolute URL from a base, query parameters and a fallback scheme, two ask
 * the platform network security policy whether cleartext traffic is allowed, and one reads the
 * first Content-Type value.
 */
package com.fyber.fairbid.http

import android.annotation.TargetApi
import android.net.Uri
import android.os.Build
import android.security.NetworkSecurityPolicy
import android.text.TextUtils
import java.net.MalformedURLException
import java.net.URL
import java.util.TreeMap

object FairBidHttpUtils {
    @JvmStatic
    fun concatenateListIntoString(headers: Map<String, List<String>>): Map<String, String> {
        // Keys are ordered and looked up case-insensitively, so a later key differing only in case
        // overwrites an earlier one. Each value list is joined with commas, so ["a", "b"] becomes
        // "a,b".
        val collapsedHeaders = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
        for ((key, values) in headers) {
            collapsedHeaders[key] = TextUtils.join(",", values)
        }
        return collapsedHeaders
    }

    @Throws(MalformedURLException::class)
    @JvmStatic
    fun urlBuilder(url: String,
                   requestParams: Map<String, String>,
                   scheme: String): URL {
        val uriBuilder = Uri.parse(url).buildUpon()

        for ((paramKey, paramValue) in requestParams) {
            uriBuilder.appendQueryParameter(paramKey, paramValue)
        }

        var builtUri = uriBuilder.build()
        // A URI with no scheme, such as "//host/path", gets the given scheme so that URL() can
        // parse it.
        if (builtUri.isRelative) {
            builtUri = builtUri.buildUpon().scheme(scheme).build()
        }

        return URL(builtUri.toString())
    }

    @TargetApi(23)
    fun isCleartextPermitted(): Boolean {
        return when {
            // Below API 23 there is no policy to ask, so cleartext is reported as allowed.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> NetworkSecurityPolicy
                .getInstance().isCleartextTrafficPermitted
            else -> true
        }
    }

    @TargetApi(23)
    fun isCleartextPermitted(domain: String?): Boolean {
        return when {
            // The per-domain query only exists from API 24. On API 23 this falls back to the
            // global policy, and below 23 it returns true.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> NetworkSecurityPolicy
                .getInstance().isCleartextTrafficPermitted(domain)
            else -> isCleartextPermitted()
        }
    }

    fun getContentType(headers: Map<String, List<String>>): String {
        // The exact key "Content-Type" is used, so whether other casings match depends on the map
        // passed in.
        val type =
            headers["Content-Type"]

        return when {
            // Returns "" when the header is absent, has no values or its first value is empty.
            // Otherwise only the first value is used.
            type.isNullOrEmpty() || TextUtils.isEmpty(type[0]) -> ""
            else -> type[0]
        }
    }
}
