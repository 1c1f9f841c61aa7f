/*
 * Supplies the app, device and id parameters an SDK start event (and a crash report) carries:
 * RequestParamsProvider for FairBid, OfferWallParamsBuilder for the offer wall. A Java interface,
 * so Kotlin callers read them as params or call getParams().
 */
package com.fyber.fairbid;

import java.util.Map;

public interface ParamsProvider {
    Map<String, Object> getParams();
}
