/* Stand-in for the offer-wall SDK's VirtualCurrencyErrorResponse (the maker's offer-wall SDK); only the members this project calls. */
package com.fyber.currency;

public class VirtualCurrencyErrorResponse {
    public enum ErrorType {
        INVALID_RESPONSE,
        INVALID_RESPONSE_SIGNATURE,
        RESPONSE_ERROR,
        SERVER_ERROR,
        SERVER_RETURNED_ERROR,
        SIGNATURE_ERROR
    }

    private final ErrorType error;
    private final String errorMessage;

    public VirtualCurrencyErrorResponse(ErrorType error, String errorMessage) {
        this.error = error;
        this.errorMessage = errorMessage;
    }

    public ErrorType getError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
