/*
 * Why a fallback fill was used; description is the value reported in analytics events.
 */
package com.fyber.fairbid

enum class FallbackReason(val description: String) {
    UNAVAILABLE("unavailable"),
    PMN("pmn"),
    AUCTION("auction"),
    EXCHANGE("exchange"),
    EXCHANGE_FALLBACK("exchange_fallback");

    val reasonString: String get() = description
}
