/*
 * Collects a Vungle bid token for a waiting thread. On success it stores a
 * ProgrammaticSessionInfo, built from the model name, adapter app id and token, in the shared ref.
 * Either way it counts down the latch so the waiter wakes.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo
import com.fyber.fairbid.sdk.mediation.adapter.vungle.VungleAdapter
import com.vungle.ads.BidTokenCallback
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal class VungleBidTokenCallback(
    private val tokenRef: Ref.ObjectRef<ProgrammaticSessionInfo?>,
    private val model: NetworkModel,
    private val adapter: VungleAdapter,
    private val latch: CountDownLatch
) : BidTokenCallback {
    override fun onBidTokenCollected(bidToken: String) {
        tokenRef.element = ProgrammaticSessionInfo(model.name, adapter.appId, bidToken)
        latch.countDown()
    }

    override fun onBidTokenError(errorMessage: String) {
        Logger.error("LiftOffMonetizeAdapter - Failed to get bidding token: $errorMessage")
        // On error the ref is not written; only the latch is released.
        latch.countDown()
    }
}
