/*
 * Hits a tracking URL (a native ad's impression or click URL) and ignores the answer.
 */
package com.fyber.fairbid

fun interface UrlPinger {
    fun ping(url: String)
}
