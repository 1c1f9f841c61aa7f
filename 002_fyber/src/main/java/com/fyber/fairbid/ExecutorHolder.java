/*
 * Holds one ExecutorService in a final field set by its constructor.
 */
package com.fyber.fairbid;

import java.util.concurrent.ExecutorService;

public final class ExecutorHolder {

    public final ExecutorService executor;

    public ExecutorHolder(ExecutorService executor) {
        this.executor = executor;
    }

}
