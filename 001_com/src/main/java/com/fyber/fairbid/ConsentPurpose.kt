/*
 * The products whose running depends on TCF consent: FairBid's ads and the offer wall. Each is
 * checked (and its result cached) on its own.
 */
package com.fyber.fairbid

enum class ConsentPurpose {
    FAIRBID,
    OFFERWALL
}
