/*
 * How a placement falls back when its fill is unavailable: to a ready waterfall network, to the
 * exchange, to the waterfall for banners only, by comparing the waterfall and exchange prices, or
 * not at all. The declaration order is read by ordinal.
 */
package com.fyber.fairbid

enum class FallbackMode {
    WATERFALL,
    EXCHANGE,
    WATERFALL_BANNER_ONLY,
    WATERFALL_FOR_EXCHANGE,
    NONE;

    companion object {
        /** The price comparison between the waterfall and the exchange. */
        @JvmField
        val PRICE = WATERFALL_FOR_EXCHANGE
    }
}
