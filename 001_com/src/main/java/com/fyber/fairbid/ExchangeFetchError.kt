/*
 * Adapter exception that carries a message and always uses the EXCHANGE fallback reason.
 */
package com.fyber.fairbid

class ExchangeFetchError(message: String): AdapterException2(
    message,
    FallbackReason.EXCHANGE
)
