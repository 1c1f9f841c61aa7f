/*
 * Groups the event factories and blocking senders for the fb and ofw channels, with optional sinks
 * that start as null and are assigned later.
 */
package com.fyber.fairbid

class TestSuiteEventSenders(
    val fbEventFactory: AdEventFactory,
    val fbBlockingEventSender: BlockingEventSender,
    val ofwEventFactory: AdEventFactory,
    val ofwBlockingEventSender: BlockingEventSender,
) {
    var fbEventSink: EventDependencies? = null
    var ofwEventSink: EventDependencies? = null
}
