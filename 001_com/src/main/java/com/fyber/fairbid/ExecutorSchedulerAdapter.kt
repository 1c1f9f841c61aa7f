/*
 * The event senders get their HTTP executor through this name: the executor holder of the
 * EventSender.
 */
package com.fyber.fairbid

typealias ExecutorSchedulerAdapter = ExecutorHolder
