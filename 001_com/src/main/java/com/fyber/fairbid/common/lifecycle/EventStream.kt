/*
 * A stream of events with listeners that each run on their own executor. The first event also
 * completes firstEventFuture, so a one-off outcome can be waited on like a future. A listener
 * added late is first given the latest event sent before it, so subscribing after a result (a
 * display, a click, the placements) does not miss it; only that one event is kept.
 */
package com.fyber.fairbid.common.lifecycle

import com.fyber.fairbid.common.concurrency.SettableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger

class EventStream<T> private constructor() {

    fun interface EventListener<T> {
        fun onEvent(event: T)
    }

    private val listeners = CopyOnWriteArrayList<Pair<EventListener<T>, Executor>>()
    private val count = AtomicInteger()

    val firstEventFuture: SettableFuture<T> = SettableFuture.create()

    private val lock = Any()
    private var latest: T? = null

    val eventsCount: Int get() = count.get()

    fun sendEvent(event: T) {
        val targets = synchronized(lock) {
            latest = event
            count.incrementAndGet()
            listeners.toList()
        }
        firstEventFuture.set(event)
        targets.forEach { (listener, executor) -> executor.execute { listener.onEvent(event) } }
    }

    fun addListener(listener: EventListener<T>, executor: Executor) {
        val past = synchronized(lock) {
            listeners.add(listener to executor)
            latest
        }
        past?.let { event -> executor.execute { listener.onEvent(event) } }
    }

    fun removeListener(listener: EventListener<T>) {
        listeners.removeAll { it.first == listener }
    }

    fun subscribe(executor: Executor, listener: EventListener<T>): EventListener<T> {
        addListener(listener, executor)
        return listener
    }

    companion object {
        @JvmStatic
        fun <T> create(): EventStream<T> = EventStream()

        /**
         * Forwards every event of source to target.
         */
        @JvmStatic
        fun <T> bind(source: EventStream<T>, target: EventStream<T>, executor: Executor) {
            source.addListener({ target.sendEvent(it) }, executor)
        }
    }
}
