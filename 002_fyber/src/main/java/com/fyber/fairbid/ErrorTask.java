/*
 * Task that hands a stored virtual-currency error response to its ResultCallback's onError.
 */
package com.fyber.fairbid;

import com.fyber.currency.VirtualCurrencyErrorResponse;

public final class ErrorTask extends Task {

    public final Object value;
    public final ResultCallback callback;

    public ErrorTask(ResultCallback callback, VirtualCurrencyErrorResponse value) {
        this.callback = callback;
        this.value = value;
    }

    /**
     * Each execute call forwards the same value again.
     */
    @Override
    public void execute() {
        callback.onError(value);
    }
}
