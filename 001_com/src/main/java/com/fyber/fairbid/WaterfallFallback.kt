/*
 * A fallback event flagged true, named for the waterfall, carrying the given reason.
 */
package com.fyber.fairbid

class WaterfallFallback(
    fallbackReason: FallbackReason
) : FallbackEvent(true, "WaterfallFallback", "waterfall", fallbackReason)
