/*
 * Supplies the User-Agent header of a request; a null or empty value sends none.
 */
package com.fyber.fairbid.http.requests

fun interface UserAgentProvider {
    fun get(): String?
}
