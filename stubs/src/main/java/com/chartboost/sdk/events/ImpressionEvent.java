/* Stand-in for the Chartboost SDK's ImpressionEvent (ad SDK): the event a callback receives, carrying its ad. */
package com.chartboost.sdk.events;

public class ImpressionEvent {
    private final Object ad;

    public ImpressionEvent(Object ad) {
        this.ad = ad;
    }
}
