/*
 * Builds a log line prefix from the owning request's placement, formatted as "adType - name -
 * input".
 */
package com.fyber.fairbid

class AdLogFormatter(private val owner: ExchangeFallbackRequest) : (String) -> String {

    override fun invoke(input: String) = "${owner.placement.adType} - " +
            "${owner.placement.name} - $input"
}
