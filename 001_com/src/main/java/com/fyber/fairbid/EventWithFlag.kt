package com.fyber.fairbid

/**
 * An analytics [event] paired with a boolean [enabled] flag.
 */
class EventWithFlag(
    val event: AnalyticsEvent,
    val enabled: Boolean
)
