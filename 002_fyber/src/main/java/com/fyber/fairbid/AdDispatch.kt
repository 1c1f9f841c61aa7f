/*
 * Overload that sends fallbackEvent, with bypassDedup, through the gate's two-argument dispatch.
 */
package com.fyber.fairbid

fun AnalyticsEventGate.dispatch(
    event: AnalyticsEvent,
    name: String,
    fallbackEvent: AnalyticsEvent,
    bypassDedup: Boolean
) {
    dispatch(fallbackEvent, bypassDedup)
}
