/*
 * Prefixes a log message with the owning auction agent's placement ad type and placement name,
 * joined by " - ".
 */
package com.fyber.fairbid

internal class AdLogMessageFormatter(private val owner: AuctionAgent):(String)->String {
    override fun invoke(message: String): String {
        return "${owner.placement.adType} - ${owner.placement.name} - $message"
    }
}
