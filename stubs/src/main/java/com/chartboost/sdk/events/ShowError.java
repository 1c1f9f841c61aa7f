/* Stand-in for the Chartboost SDK's ShowError (ad SDK); only the members this project calls. */
package com.chartboost.sdk.events;

public class ShowError {
    public enum Code {
        INTERNAL, PRESENTATION_FAILURE, INTERNET_UNAVAILABLE, BANNER_VIEW_IS_DETACHED, NO_CACHED_AD,
        SESSION_NOT_STARTED, BANNER_DISABLED, AD_ALREADY_VISIBLE
    }

    private final Code code;
    private final Exception exception;

    public ShowError(Code code, Exception exception) {
        this.code = code;
        this.exception = exception;
    }

    public Code getCode() {
        return code;
    }

    public Exception getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "ShowError: " + code.name();
    }
}
