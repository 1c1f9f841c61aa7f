/*
 * Base request options, open for extension; custom parameters start empty and can be replaced.
 */
package com.fyber.fairbid.ads

public open class RequestOptions {
    public var customParameters: Map<String, String> = mapOf()
}
