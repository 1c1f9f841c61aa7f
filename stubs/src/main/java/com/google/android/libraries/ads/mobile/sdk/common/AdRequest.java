/* Stand-in for Google's next-gen mobile ads SDK AdRequest (ad SDK); only the members this project calls. */
package com.google.android.libraries.ads.mobile.sdk.common;

import android.os.Bundle;

/**
 * Extras are kept but never read, while the SDK sends them with each request.
 */
public class AdRequest {
    private final String adUnitId;
    private final Bundle googleExtras;

    protected AdRequest(String adUnitId, Bundle googleExtras) {
        this.adUnitId = adUnitId;
        this.googleExtras = googleExtras;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public static class Builder {
        private final String adUnitId;
        private Bundle googleExtras = new Bundle();

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder setGoogleExtrasBundle(Bundle extras) {
            this.googleExtras = extras;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(adUnitId, googleExtras);
        }
    }
}
