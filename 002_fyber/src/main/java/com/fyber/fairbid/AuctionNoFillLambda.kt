/*
 * Hides the host fragment's auction summary and shows its no-fill container in its place when
 * invoked.
 */
package com.fyber.fairbid

import android.view.View

import kotlin.jvm.internal.Lambda

class AuctionNoFillLambda(
    private val host: TestSuitePlacementFragment
) : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {
        host.auctionSummary.view.visibility = View.GONE
        host.auctionNoFillContainer.visibility = View.VISIBLE
    }
}
