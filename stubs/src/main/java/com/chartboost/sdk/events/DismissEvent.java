/* Stand-in for the Chartboost SDK's DismissEvent (ad SDK): the event a callback receives, carrying its ad. */
package com.chartboost.sdk.events;

public class DismissEvent {
    private final Object ad;

    public DismissEvent(Object ad) {
        this.ad = ad;
    }
}
