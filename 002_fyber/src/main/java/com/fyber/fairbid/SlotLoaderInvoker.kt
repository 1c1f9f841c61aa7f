/*
 * A callable that asks the APS slot loader to load an interstitial for the stored slot, doing
 * nothing when no loader is set.
 */
package com.fyber.fairbid

import com.fyber.fairbid.adapters.APSAdapter

class SlotLoaderInvoker(private val slot: String) : () -> Unit {
    override fun invoke() {
        APSAdapter.slotLoader?.loadAPSInterstitialSlot(slot)
    }
}
