/*
 * Collects a Pangle bidding token, caches it per placement on the adapter, and publishes session
 * info through a shared ObjectRef. It then counts down a latch that the requesting thread waits
 * on. On failure it only logs and counts down, so the holder is left unchanged.
 */
package com.fyber.fairbid

import com.bytedance.sdk.openadsdk.api.init.PAGBidCallback
import com.bytedance.sdk.openadsdk.api.init.PAGBidError
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo
import com.fyber.fairbid.sdk.mediation.adapter.pangle.PangleAdapter
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class PangleBidCallback(
    val adapter: PangleAdapter,
    val placementId: String,
    val sessionHolder: Ref.ObjectRef<ProgrammaticSessionInfo?>,
    val networkModel: NetworkModel,
    val latch: CountDownLatch
) : PAGBidCallback {
    override fun onBiddingTokenCollected(token: String) {
        // An empty token is not cached for the placement, but it is still wrapped in the session
        // info below.
        if (token.isNotEmpty()) {
            adapter.biddingTokens[placementId] = token
        }

        sessionHolder.element = ProgrammaticSessionInfo(
            networkModel.name,
            adapter.appId.orEmpty(),
            token
        )

        // The latch is counted down last, so the released waiter sees both the cache entry and the
        // holder.
        latch.countDown()
    }

    override fun onBiddingTokenFailed(bidError: PAGBidError) {
        Logger.debug("PangleAdapter - onBiddingTokenFailed: ${bidError.message} - ${bidError.code}")
        latch.countDown()
    }
}
