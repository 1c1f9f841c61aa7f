package com.fyber.fairbid;

/**
 * Enum defining the possible fetch statuses of an ad request.
 */
public enum FetchStatus {

    /**
     * fill!
     */
    FILL,

    /**
     * no fill
     */
    NO_FILL,
    /**
     * any other types of error
     */
    ERROR,
    /**
     * fetch timed out
     */
    TIMEOUT
}
