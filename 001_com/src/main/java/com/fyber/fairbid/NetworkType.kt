/*
 * How a network model takes part in mediation: a traditional waterfall entry, a programmatic
 * (bidding) entry, the marketplace exchange, or a non-traditional entry. The declaration order is
 * read by ordinal.
 */
package com.fyber.fairbid

enum class NetworkType {
    TRADITIONAL_MEDIATION,
    PROGRAMMATIC_MEDIATION,
    FYBER_MARKET_PLACE,
    NON_TRADITIONAL
}

typealias NetworkModelType = NetworkType
