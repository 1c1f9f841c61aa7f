/*
 * Starts the BidMachine SDK with the given source id and invokes initCallback from BidMachine's
 * initialization completion callback.
 */
package com.fyber.fairbid

import android.content.Context
import io.bidmachine.BidMachine

object BidMachineInitializer {
    @JvmStatic
    fun initialize(context: Context, sourceId: String, initCallback: InitCallback) {
        BidMachine.initialize(context, sourceId) {
            initCallback.invoke()
        }
    }
}
