/*
 * Holds the ad event factory and blocking event sender as one object.
 */
package com.fyber.fairbid

class EventDependencies(val eventFactory: AdEventFactory, val blockingEventSender: BlockingEventSender)
