/*
 * Sends analytics events only once a configuration is set, and passes them to a
 * QueuingEventSender. Before that, sendEvent buffers each event with its flag. setConfiguration
 * installs the configuration, marks the sender started and drains the buffer in arrival order.
 * After that, each event is checked against the remote configuration and offered to the queue that
 * this class shares with QueuingEventSender. Its readyToSend flag allows only one send to start at
 * a time.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * An event sender that holds back events until the configuration is set,
 * then queues the remotely enabled ones for sending.
 */
class BlockingEventSender constructor(
    val queuingEventSender: QueuingEventSender,
    isDelayedInitialization: Boolean,
    val analyticsEventConfiguration: AnalyticsEventConfig
) {
    /**
     * A flag to signal if the configuration has been set.
     */
    private val started: AtomicBoolean = AtomicBoolean(!isDelayedInitialization)

    /**
     * A queue of all events that have been triggered before setting the configuration.
     */
    private val pendingEvents = ConcurrentLinkedQueue<EventWithFlag>()

    /**
     * Sets the configuration and sends all events that have been triggered before the actions.
     *
     * @param configuration the [AnalyticsEventConfig] object.
     */
    @Synchronized
    fun setConfiguration(configuration: AnalyticsEventConfig) {
        // The given configuration becomes the fallback that the existing configuration object uses
        // for its lookups.
        this.analyticsEventConfiguration.setDefaultValueProvider(configuration)
        // The flag is set before draining, so from here on sendEvent sends events straight away
        // instead of buffering them.
        started.set(true)
        while (pendingEvents.isNotEmpty()) {
            val eventWithFlag = pendingEvents.poll()
            // poll can return null if the queue is emptied between the emptiness check and the
            // poll, so a null result is skipped.
            if (eventWithFlag != null) {
                trySendEvent(eventWithFlag.event, eventWithFlag.enabled)
            }
        }
    }

    /**
     * Queues the event if the configuration has not been set, otherwise it tries
     * to send it.
     *
     * @param event the [AnalyticsEvent] object that wraps all the event's info.
     * @param enabled a flag passed on when the event is sent.
     */
    @Synchronized
    internal fun sendEvent(
        event: AnalyticsEvent,
        enabled: Boolean
    ) {
        // When isDelayedInitialization was false, started begins true, and events go straight
        // through without any call to setConfiguration.
        if (started.get()) {
            trySendEvent(event, enabled)
        } else {
            pendingEvents.add(EventWithFlag(event, enabled))
        }
    }

    internal fun send(event: AnalyticsEvent, enabled: Boolean) = sendEvent(event, enabled)

    private fun trySendEvent(
        event: AnalyticsEvent,
        enabled: Boolean
    ) {
        val eventId = event.eventType.id
        // The global enabled key defaults to true, and it in turn is the default for the key named
        // by the event id. For example, if enabled is false and the key for event 7 is true, event
        // 7 is still sent.
        val remotelyEnabled: Boolean = analyticsEventConfiguration.get("enabled", true)
        if (analyticsEventConfiguration.get(eventId.toString(), remotelyEnabled)) {
            // offer fails when the shared queue is full, and the event is then dropped.
            if (queuingEventSender.eventQueue.offer(event)) {
                Logger.debug("[QueuingEventSender] The event ${event.eventType.id} has been queued successfully")
                // Only one event is sent at a time; the flag marks the sender as free
                if (queuingEventSender.readyToSend.compareAndSet(true, false)) {
                    // The polled event is the head of the queue, which may be an earlier event
                    // than the one just offered. It is sent with this call's enabled flag.
                    val nextEvent = queuingEventSender.eventQueue.poll()
                    if (nextEvent != null) {
                        Logger.debug("[QueuingEventSender] The event ${nextEvent.eventType.id} will now be sent")
                        queuingEventSender.send(nextEvent, enabled)
                    } else {
                        // If another thread emptied the queue in the meantime, the flag is set
                        // back so that later events can claim the sender.
                        queuingEventSender.readyToSend.compareAndSet(false, true)
                    }
                }
            } else {
                Logger.debug("[QueuingEventSender] Discarding event ${event.eventType.id} - the queue has reached its maximum size of 10000")
            }
        } else {
            Logger.format(
                "BlockingEventSender - Event %d is not being sent - disabled by remote configuration.", eventId
            )
        }
    }
}
