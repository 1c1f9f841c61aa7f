/*
 * Receives an Ogury bid token, hands it back through a shared ObjectRef, and counts down a latch
 * so that a waiting thread can resume. On failure the holder keeps whatever value it had before.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo
import com.fyber.fairbid.sdk.mediation.adapter.ogury.OguryAdapter
import com.ogury.ad.OguryBidTokenListener
import com.ogury.core.OguryError
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class OguryBidTokenCallback(
    val tokenHolder: Ref.ObjectRef<ProgrammaticSessionInfo?>,
    val networkModel: NetworkModel,
    val adapter: OguryAdapter,
    val latch: CountDownLatch
) : OguryBidTokenListener {

    override fun onBidTokenGenerated(bidToken: String) {

        tokenHolder.element = ProgrammaticSessionInfo(
            networkModel.name,
            adapter.assetKey ?: "",
            bidToken
        )

        // The latch is counted down only after the holder is set, so a thread released by the
        // latch sees the session info.
        latch.countDown()
    }

    override fun onBidTokenGenerationFailed(error: OguryError) {
        latch.countDown()
    }
}
