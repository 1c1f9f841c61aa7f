/*
 * Holds an event factory together with the sender used to deliver blocking events.
 */
package com.fyber.fairbid

internal class EventDispatcher(
    val eventFactory: AdEventFactory,
    val blockingEventSender: BlockingEventSender
)
