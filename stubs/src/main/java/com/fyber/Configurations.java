/* Stand-in for the offer-wall SDK's Configurations (the maker's offer-wall SDK); only the members this project calls. */
package com.fyber;

import com.fyber.fairbid.SdkCredentials;

public class Configurations {
    private final SdkCredentials sdkCredentials;

    Configurations(SdkCredentials sdkCredentials) {
        this.sdkCredentials = sdkCredentials;
    }

    public SdkCredentials getSdkCredentials() {
        return sdkCredentials;
    }
}
