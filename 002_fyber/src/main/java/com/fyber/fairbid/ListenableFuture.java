package com.fyber.fairbid;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * Adds completion callbacks to Future. Each listener is paired with the executor that runs it.
 */
public interface ListenableFuture<V> extends Future<V> {

    /**
     * @param listener  an instance of the listener to be added
     * @param executor  an executor that would execute the listener
     */
    void addListener(Runnable listener, Executor executor);

}
