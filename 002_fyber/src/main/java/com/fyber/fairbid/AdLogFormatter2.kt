/*
 * Prefixes each log message with the owner placement's ad type and name.
 */
package com.fyber.fairbid

internal class AdLogFormatter2(private val owner: ExchangeFallback) :
    (String) -> String {
    override fun invoke(message: String): String =
        "${owner.placement.adType} - ${owner.placement.name} - $message"
}
