/*
 * Contract that dispatches an outgoing request for a given ad request.
 */
package com.fyber.fairbid;

public interface ResultDispatcher {
    void dispatch(AdRequest2 adRequest2, OutgoingRequest outgoingRequest);
}
