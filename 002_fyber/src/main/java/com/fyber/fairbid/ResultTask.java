/*
 * Task that hands a stored value of any type to its ResultCallback's onSuccess; it is the success
 * counterpart of ErrorTask.
 */
package com.fyber.fairbid;

public final class ResultTask extends Task {

    public final Object value;
    public final ResultCallback callback;

    public ResultTask(ResultCallback callback, Object value) {
        this.callback = callback;
        this.value = value;
    }

    @Override
    public void execute() {
        callback.onSuccess(value);
    }
}
