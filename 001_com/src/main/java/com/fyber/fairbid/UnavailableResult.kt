/*
 * A fallback to the exchange fallback's fill, made when the placement's own fill was not
 * available; it carries the reason of the fallback.
 */
package com.fyber.fairbid

class UnavailableResult(
    fallbackReason: FallbackReason
) : FallbackEvent(true, "ExchangeFallback", "exchange", fallbackReason)
