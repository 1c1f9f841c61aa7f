/*
 * Sends analytics events on the IO executor, each wrapped in a RetryingTask that is registered
 * with that event's AdEventHandler. Priority events run as a plain Runnable. Other events run as a
 * PausableExecutorTask tied to the activity foreground state.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean

internal class QueuingEventSender(
    private val sender: EventSender,
    private val ioExecutor: ScheduledThreadPoolExecutor,
    private val foregroundRunnableFactory: PausableExecutorTask.Dependencies
) {

    private val sending = AtomicBoolean(false)
    private val queue = ArrayBlockingQueue<AnalyticsEvent>(MAX_QUEUE_BUFFER_SIZE)
    fun send(analyticsEvent: AnalyticsEvent, isPriority: Boolean) {
        val task = {
            val eventHandler = AdEventHandler(analyticsEvent.eventType.id)
            when (isPriority) {
                true -> Runnable {
                    sender.sendEvent(analyticsEvent, eventHandler)
                }
                false -> createTask {
                    sender.sendEvent(analyticsEvent, eventHandler)
                }
            }.run {
                val task = RetryingTask(this, ioExecutor, {
                    // When this callback runs, it takes the oldest queued event, if any, and sends
                    // it as non-priority.
                    queue.poll()?.let { event ->
                        Logger.debug("[QueuingEventSender] The event ${event.eventType.id} will now be sent")
                        send(event, isPriority = false)
                    } ?: sending.compareAndSet(false, true)
                })
                // Registered before start() so the task is already among the handler's callbacks
                // when the send begins.
                eventHandler.callbacks.add(task)
                task.also { it.start() }
            }
        }
        task()
    }

    private fun createTask(task: () -> Unit): PausableExecutorTask {
        return PausableExecutorTask(
            Runnable { task.invoke() },
            foregroundRunnableFactory.activityProvider.foregroundState(),
            ioExecutor
        )
    }

    companion object {
        /**
         * ArrayBlockingQueue allocates an array of this capacity up front.
         */
        private const val MAX_QUEUE_BUFFER_SIZE = 10_000
    }
}
