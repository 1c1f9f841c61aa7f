/*
 * Wraps a four-argument function as a FunctionAdapter whose equality and hash code come from that
 * function, so two wrappers of the same function compare equal.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import kotlin.jvm.internal.FunctionAdapter

class FunctionAdapterWrapper(
    val function: Function4<NetworkModel, MediationRequest, AuctionData, FallbackEvent, Unit>
) : FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    override fun equals(other: Any?): Boolean {
        return other is FunctionAdapterWrapper && getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
