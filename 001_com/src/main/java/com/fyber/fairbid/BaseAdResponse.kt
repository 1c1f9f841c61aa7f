/*
 * One auction answer as the fill is priced, tracked and expired with it: when it was received,
 * its price, which demand filled it, its tracking URLs and response headers, the creative details
 * the exchange sent, and its session timeout. Each kind of answer (exchange, programmatic,
 * tracked network, unknown, or a blank bid) says whether it carries everything it needs.
 */
package com.fyber.fairbid

abstract class BaseAdResponse(val createdAt: Long) {
    abstract val price: Double

    abstract val demandSourceType: DemandSourceType

    abstract val trackingUrls: TrackingUrls

    abstract val auctionHeaders: Map<String, String>

    open val creativeId: String?
        get() = null

    open val advertiserDomain: String?
        get() = null

    open val campaignId: String?
        get() = null

    open val bidId: String?
        get() = null

    /**
     * The X-IA-SESSION-TIMEOUT header in milliseconds, or null when the answer did not carry it.
     */
    open val expiresAt: Long?
        get() = null

    /**
     * The price a fallback fill has to clear: what the exchange answered with.
     */
    fun priceFloor(): Double = price

    open fun validate(): ResponseValidationResult = ResponseValidationSuccess()

    /**
     * How long the fill stays valid after createdAt, in milliseconds; 0 means it never expires.
     */
    fun ttl(): Long = expiresAt ?: 0L
}
