/* Stand-in for the Liftoff Monetize (Vungle) SDK's AdConfig (ad SDK); only the members this project calls. */
package com.vungle.ads;

public class AdConfig {
    private int adOrientation;

    public int getAdOrientation() {
        return adOrientation;
    }

    public void setAdOrientation(int adOrientation) {
        this.adOrientation = adOrientation;
    }
}
