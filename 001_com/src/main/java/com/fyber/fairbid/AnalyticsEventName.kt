/*
 * Where the ad that is shown came from: the request's winner, a fallback of the waterfall or the
 * exchange at show time, or one of the agents that requested it. eventName is the name reported as
 * fallback_name.
 */
package com.fyber.fairbid

enum class AnalyticsEventName(val eventName: String) {
    REQUEST_WINNER("RequestWinner"),
    WATERFALL_FALLBACK("WaterfallFallback"),
    EXCHANGE_FALLBACK("ExchangeFallback"),
    AUCTION_AGENT("AuctionAgent"),
    AUTOREQ_AGENT("AutoRequestAgent"),
    AVAILABILITY_AGENT("AvailabilityAgent")
}

typealias AuctionResultType = AnalyticsEventName
