/* Stand-in for the Chartboost SDK's COPPA consent (ad SDK); only the members this project calls. */
package com.chartboost.sdk.privacy.model;

public class COPPA extends DataUseConsent {
    public COPPA(boolean isChildDirected) {
        super("coppa", isChildDirected);
    }
}
