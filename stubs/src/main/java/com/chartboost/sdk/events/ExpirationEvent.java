/* Stand-in for the Chartboost SDK's ExpirationEvent (ad SDK): the event a callback receives, carrying its ad. */
package com.chartboost.sdk.events;

public class ExpirationEvent {
    private final Object ad;

    public ExpirationEvent(Object ad) {
        this.ad = ad;
    }
}
