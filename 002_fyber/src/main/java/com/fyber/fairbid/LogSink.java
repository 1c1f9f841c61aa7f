package com.fyber.fairbid;

import org.jetbrains.annotations.NotNull;

/**
 * One method per outcome (cancel, error or success), each with a message.
 */
public interface LogSink {
    void onCancel(@NotNull String message);

    void onError(@NotNull String message);

    void onSuccess(@NotNull String message);
}
