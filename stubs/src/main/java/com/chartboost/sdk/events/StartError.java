/* Stand-in for the Chartboost SDK's StartError (ad SDK); only the members this project calls. */
package com.chartboost.sdk.events;

public class StartError {
    public enum Code {
        SERVER_ERROR, INVALID_CREDENTIALS, NETWORK_FAILURE
    }

    private final Code code;
    private final Exception exception;

    public StartError(Code code, Exception exception) {
        this.code = code;
        this.exception = exception;
    }

    public Code getCode() {
        return code;
    }

    public Exception getException() {
        return exception;
    }
}
