/* Stand-in for the Liftoff Monetize (Vungle) SDK's Placement model (ad SDK): the placement data the project's
 * ad-transparency code reads; only the members it reads. */
package com.vungle.ads.internal.model;

public class Placement {
    private String identifier;
    private boolean incentivized;
    private Object adSize;

    public String getIdentifier() {
        return identifier;
    }

    public boolean isRewardedVideo() {
        return incentivized;
    }

    public boolean isIncentivized() {
        return incentivized;
    }

    public Object getAdSize() {
        return adSize;
    }
}
