package com.fyber.fairbid

import com.fyber.fairbid.adapters.APSAdapter

class LoadApsRewardedSlot(private val slot: String) : () -> Unit {
    override fun invoke() {
        // Does nothing while APSAdapter.slotLoaderInstance is null.
        APSAdapter.slotLoaderInstance?.loadAPSRewardedSlot(slot)
    }
}
