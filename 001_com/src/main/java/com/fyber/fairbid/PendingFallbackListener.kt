/*
 * A state listener of an exchange fallback that waits for the fallback to settle: the fallback's
 * state observer completes the callback it keeps under key in the fallback's pendingCallbacks.
 */
package com.fyber.fairbid

interface PendingFallbackListener : FallbackRequest {
    val exchangeFallback: ExchangeFallback2

    val key: Any
}
