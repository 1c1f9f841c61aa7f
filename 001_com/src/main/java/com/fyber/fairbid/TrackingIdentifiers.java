/*
 * The tracking identifiers an analytics event or an auction carries: the session id and the
 * install id. InstallIdProvider gives FairBid's, OfferWallTrackingIds the offer wall's. A Java
 * interface, so Kotlin callers read the ids as properties or call the getters.
 */
package com.fyber.fairbid;

public interface TrackingIdentifiers {
    String getSessionId();

    String getInstallId();
}
