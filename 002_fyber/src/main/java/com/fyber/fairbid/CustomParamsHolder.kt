/*
 * Supplies a fixed map of custom parameters as a report source.
 */
package com.fyber.fairbid

class CustomParamsHolder(private val customParams: Map<String, String>) : InterceptorReportSource {
    override fun getCustomParams(): Map<String, String> = customParams
}
