/*
 * The two SDK modules an event or a start belongs to: FairBid (mediation) and the offer wall.
 */
package com.fyber.fairbid

enum class AdSdk {
    FAIRBID,
    OFFERWALL
}
