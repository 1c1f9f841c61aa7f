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

    val readyToSend = AtomicBoolean(false)
    val eventQueue = ArrayBlockingQueue<QueuedEvent>(10_000)

    fun send(eventEnvelop: QueuedEvent, sendImmediately: Boolean) {
        val eventDispatch = EventDispatch(eventEnvelop.eventType.id)

        // An immediate send runs as a plain Runnable. A deferred one is wrapped by toExecutorTask,
        // so it carries the current foreground state.
        val task = RunnableTask(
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

        eventDispatch.apply { callbacks.add(task) }

        synchronized(task) {
            // Scheduled with zero delay while holding the task's own lock.
            task.schedule(0, TimeUnit.SECONDS)
        }
    }

    private fun drainQueue() {
        // An empty queue ends the chain and sets readyToSend. Otherwise the polled event is
        // dispatched as a deferred send.
        val nextEventEnvelop = eventQueue.poll()
        if (nextEventEnvelop == null) {
            readyToSend.compareAndSet(false, true)
        } else {
            Logger.debug("[QueuingEventSender] The event ${nextEventEnvelop.eventType.id} will now be sent")
            send(nextEventEnvelop, false)
        }
    }

    internal fun toExecutorTask(function: () -> Unit): ExecutorRunnable {
        return ExecutorRunnable(
            Runnable { function() },
            foregroundRunnableFactory.foregroundState,
            ioExecutor
        )
    }

}
