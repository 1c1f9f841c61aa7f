/*
 * One user session: its id, when it started and was last active, and how many auctions,
 * impressions, clicks and completions happened in it, per ad type. Sessions are sent with every
 * auction request and kept across app starts as JSON.
 */
package com.fyber.fairbid.sdk.session

import com.fyber.fairbid.internal.Constants
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class UserSession(
    val id: String,
    val startTimestamp: Long,
    @Volatile var lastActiveTimestamp: Long = startTimestamp
) {
    private val impressions = ConcurrentHashMap<Constants.AdType, AtomicInteger>()
    private val clicks = ConcurrentHashMap<Constants.AdType, AtomicInteger>()
    private val auctionCount = AtomicInteger()
    private val completionCount = AtomicInteger()

    /**
     * Time from the start to the last activity, in seconds.
     */
    val duration: Long
        get() = (lastActiveTimestamp - startTimestamp).coerceAtLeast(0L) / 1000L

    val completions: Int
        get() = completionCount.get()

    val auctions: Int
        get() = auctionCount.get()

    /**
     * Seconds from the start of the session to the given time.
     */
    fun getAge(now: Long): Long = (now - startTimestamp).coerceAtLeast(0L) / 1000L

    fun impressionsFor(adType: Constants.AdType): Int = impressions[adType]?.get() ?: 0

    fun clicksFor(adType: Constants.AdType): Int = clicks[adType]?.get() ?: 0

    internal fun addAuction() {
        auctionCount.incrementAndGet()
    }

    internal fun addImpression(adType: Constants.AdType) {
        impressions.getOrPut(adType) { AtomicInteger() }.incrementAndGet()
    }

    internal fun addClick(adType: Constants.AdType) {
        clicks.getOrPut(adType) { AtomicInteger() }.incrementAndGet()
    }

    internal fun addCompletion() {
        completionCount.incrementAndGet()
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("start", startTimestamp)
        put("last_active", lastActiveTimestamp)
        put("auctions", auctionCount.get())
        put("completions", completionCount.get())
        put("impressions", JSONObject().also { json -> impressions.forEach { (k, v) -> json.put(k.name, v.get()) } })
        put("clicks", JSONObject().also { json -> clicks.forEach { (k, v) -> json.put(k.name, v.get()) } })
    }

    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject): UserSession =
            UserSession(json.getString("id"), json.getLong("start"), json.optLong("last_active", json.getLong("start"))).apply {
                auctionCount.set(json.optInt("auctions"))
                completionCount.set(json.optInt("completions"))
                json.optJSONObject("impressions")?.let { counts ->
                    counts.keys().forEach { impressions[Constants.AdType.valueOf(it)] = AtomicInteger(counts.getInt(it)) }
                }
                json.optJSONObject("clicks")?.let { counts ->
                    counts.keys().forEach { clicks[Constants.AdType.valueOf(it)] = AtomicInteger(counts.getInt(it)) }
                }
            }
    }
}
