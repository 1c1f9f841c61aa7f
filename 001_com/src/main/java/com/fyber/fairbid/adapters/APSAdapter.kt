/*
 * Where Amazon APS bids meet the Amazon adapter. The app sets a slot loader, which loads APS slots
 * with the APS SDK and hands each bid back through onBidReceived. The adapter asks for a slot's bid
 * with requestBid / requestBannerBid: a bid that already arrived for the slot is used at once (a
 * bid serves one fetch), otherwise the loader waits for the slot's next bid and the slot loader is
 * asked to load the slot.
 */
package com.fyber.fairbid.adapters

import com.fyber.fairbid.AbstractAdLoader
import com.fyber.fairbid.ApsAdLoader
import java.util.concurrent.ConcurrentHashMap

object APSAdapter {

    /**
     * Loads APS slots for the adapter; set by the app.
     */
    interface SlotLoader {
        fun loadAPSBannerSlot(slotUuid: String, width: Int, height: Int)

        fun loadAPSInterstitialSlot(slotUuid: String)

        fun loadAPSRewardedSlot(slotUuid: String)
    }

    @JvmStatic
    @Volatile
    var slotLoaderInstance: SlotLoader? = null

    /**
     * Bid info and encoded price point of bids no fetch was waiting for, by slot UUID.
     */
    private val bidInfoCache = ConcurrentHashMap<String, Pair<String, String>>()

    /**
     * Loaders waiting for the next bid of a slot, by slot UUID.
     */
    private val slotLoaderCache = ConcurrentHashMap<String, AbstractAdLoader<*>>()

    @JvmStatic
    fun requestBid(slotUuid: String, loader: AbstractAdLoader<*>) {
        if (!deliverCachedBid(slotUuid, loader)) {
            slotLoaderCache[slotUuid] = loader
            if (loader is ApsAdLoader) {
                slotLoaderInstance?.loadAPSRewardedSlot(slotUuid)
            } else {
                slotLoaderInstance?.loadAPSInterstitialSlot(slotUuid)
            }
        }
    }

    @JvmStatic
    fun requestBannerBid(slotUuid: String, width: Int, height: Int, loader: AbstractAdLoader<*>) {
        if (!deliverCachedBid(slotUuid, loader)) {
            slotLoaderCache[slotUuid] = loader
            slotLoaderInstance?.loadAPSBannerSlot(slotUuid, width, height)
        }
    }

    /**
     * Called by the app's slot loader with a bid for a slot.
     */
    @JvmStatic
    fun onBidReceived(slotUuid: String, bidInfo: String, encodedPricePoint: String) {
        val loader = slotLoaderCache.remove(slotUuid)
        if (loader != null) {
            loader.onPriceReceived(bidInfo, encodedPricePoint)
        } else {
            bidInfoCache[slotUuid] = bidInfo to encodedPricePoint
        }
    }

    private fun deliverCachedBid(slotUuid: String, loader: AbstractAdLoader<*>): Boolean {
        val bid = bidInfoCache.remove(slotUuid) ?: return false
        loader.onPriceReceived(bid.first, bid.second)
        return true
    }
}
