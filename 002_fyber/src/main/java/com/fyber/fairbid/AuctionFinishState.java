package com.fyber.fairbid;

/**
 * Enum defining the possible outcomes of an auction request, as posted to the test suite.
 */
public enum AuctionFinishState {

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
    TIMEOUT,
    /**
     * the adapter could not serve the auction's fill
     */
    ADAPTER_ERROR
}
