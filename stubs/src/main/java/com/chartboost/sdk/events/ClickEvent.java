/* Stand-in for the Chartboost SDK's ClickEvent (ad SDK): the event a callback receives, carrying its ad. */
package com.chartboost.sdk.events;

public class ClickEvent {
    private final Object ad;

    public ClickEvent(Object ad) {
        this.ad = ad;
    }
}
