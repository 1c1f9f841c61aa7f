/*
 * Holds a list of pending tasks and a running flag, where each Task pairs a runnable with an
 * executor; no method here reads or changes them.
 */
package com.fyber.fairbid;

import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

public final class ExecutionQueue {
    public static final Logger LOGGER = Logger.getLogger(ExecutionQueue.class.getName());
    public final LinkedList tasks = new LinkedList();
    public boolean running = false;

    public static final class Task {
        public final Runnable runnable;
        public final Executor executor;

        public Task(Runnable runnable, Executor executor) {
            this.runnable = runnable;
            this.executor = executor;
        }
    }
}
