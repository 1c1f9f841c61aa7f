/*
 * Supplies the app, device and SDK parameters an SDK sends with its requests and reports (FairBid's
 * and the offer wall's).
 */
package com.fyber.fairbid;

import java.util.Map;

public interface ParamsProvider {
    Map<String, Object> getParams();
}
