/* Stand-in for the Chartboost SDK's ShowEvent (ad SDK): the event a callback receives, carrying its ad. */
package com.chartboost.sdk.events;

public class ShowEvent {
    private final Object ad;

    public ShowEvent(Object ad) {
        this.ad = ad;
    }
}
