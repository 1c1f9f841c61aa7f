package com.fyber.fairbid

/**
 * Waterfall fallback to the exchange (DTX) result.
 */
internal class WaterfallExchangeFallback :
    FallbackEvent(true, "WaterfallDtxFallback", "waterfall", FallbackReason.EXCHANGE_FALLBACK)
