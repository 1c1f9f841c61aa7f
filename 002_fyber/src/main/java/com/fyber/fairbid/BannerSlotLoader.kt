/*
 * A no-argument callable that loads the given banner slot through APSAdapter's slot loader, and
 * does nothing when no loader is set.
 */
package com.fyber.fairbid

import com.fyber.fairbid.adapters.APSAdapter

class BannerSlotLoader(val slot: String, val width: Int, val height: Int): () -> Unit {

    override fun invoke() {
        APSAdapter.slotLoaderInstance?.let {
            it.loadAPSBannerSlot(slot, width, height)
        }
    }

}
