/*
 * Sends events through an EventSender on the IO executor, wrapping each send in a RunnableTask.
 * The task's callback then takes the next event from a bounded queue of up to 10,000 entries and
 * dispatches it the same way.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class QueuingEventSender(

    private val sender: EventSender,
    private val ioExecutor: ScheduledThreadPoolExecutor,
    private val foregroundRunnableFactory: ForegroundRunnableFactory,

) {

    private val drainScheduled = AtomicBoolean(false)
    private val queue = ArrayBlockingQueue<QueuedEvent>(10_000)

    fun dispatch(eventEnvelop: QueuedEvent, sendImmediately: Boolean) {
        @Suppress("UNCHECKED_CAST")
        val eventDispatch = EventDispatch<Any>(eventEnvelop.event.name)

        // An immediate send runs as a plain Runnable. A deferred one is wrapped by toExecutorTask,
        // so it carries the current foreground state.
        val task = RunnableTask<Any?, EventDispatch<Any?>>(
            runnable = if (sendImmediately) {
                Runnable {
                    sender.send(eventEnvelop, eventDispatch)
                }
            } else {
                toExecutorTask {
                    sender.send(eventEnvelop, eventDispatch)
                }
            },
            executor = ioExecutor,
            callback = {
                drainQueue()
            }
        )

        eventDispatch.apply { callbacks.add(task as RunnableTask<Any, EventDispatch<Any>>) }

        task as RunnableTask<out Any?, EventDispatch<Any?>>

        synchronized(task) {
            // Scheduled with zero delay while holding the task's own lock.
            task.schedule(0, TimeUnit.SECONDS)
        }
    }

    private fun drainQueue() {
        // An empty queue ends the chain and sets drainScheduled. Otherwise the polled event is
        // dispatched as a deferred send.
        val nextEventEnvelop = queue.poll()
        if (nextEventEnvelop == null) {
            drainScheduled.compareAndSet(false, true)
        } else {
            Logger.debug("[QueuingEventSender] The event ${nextEventEnvelop.event.name} will now be sent")
            dispatch(nextEventEnvelop, false)
        }
    }

    internal fun toExecutorTask(function: () -> Unit): ExecutorRunnable {
        return ExecutorRunnable(
            Runnable { function() },
            foregroundRunnableFactory.foregroundSource.foregroundState,
            ioExecutor
        )
    }

}
