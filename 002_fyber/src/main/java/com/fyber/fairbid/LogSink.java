package com.fyber.fairbid;

import org.jetbrains.annotations.NotNull;

/**
 * One method per log level (debug, warning or error), each with a message.
 */
public interface LogSink {
    void debug(@NotNull String message);

    void warning(@NotNull String message);

    void error(@NotNull String message);
}
