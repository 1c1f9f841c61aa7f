/*
 * Told which network a fallback would fill from, with the fallback event and the request and
 * mediation session ids of that fill.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.display.NetworkModel

fun interface FallbackListener {
    fun onFallback(
        networkModel: NetworkModel,
        fallbackEvent: FallbackEvent,
        adRequestId: String?,
        mediationSessionId: String?
    )
}
