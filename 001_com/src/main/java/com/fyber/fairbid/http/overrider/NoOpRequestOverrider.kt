/*
 * The default request overrider: every URL is kept as it is.
 */
package com.fyber.fairbid.http.overrider

class NoOpRequestOverrider : RequestOverrider {
    override fun overrideUrl(method: String, url: String): String = url
}
