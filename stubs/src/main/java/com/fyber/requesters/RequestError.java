/* Stand-in for the offer-wall SDK's RequestError (the maker's offer-wall SDK); only the members this project calls. */
package com.fyber.requesters;

public enum RequestError {
    DEVICE_NOT_SUPPORTED("Only devices running Android API level 19 and above are supported"),
    CONNECTION_ERROR("Connection error"),
    SDK_NOT_STARTED("The SDK was not started"),
    NULL_CONTEXT_REFERENCE("The context reference is null"),
    MISSING_TOKEN("The security token is missing"),
    SECURITY_TOKEN_NOT_PROVIDED("The security token was not provided when starting the SDK"),
    UNKNOWN("Unknown error"),
    UNKNOWN_ERROR("An unknown error occurred");

    private final String description;

    RequestError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
