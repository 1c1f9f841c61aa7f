/*
 * Completion callback with one success method and two error forms: a code or a message.
 */
package com.fyber.fairbid;

import org.jetbrains.annotations.NotNull;

public interface ResultCallback {
    void onComplete();

    void onErrorCode(@NotNull IgniteError igniteError);

    void onErrorMessage(@NotNull String message);
}
