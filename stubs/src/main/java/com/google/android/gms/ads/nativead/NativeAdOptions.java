/* Stand-in for Google Mobile Ads' NativeAdOptions (ad SDK); only the members this project calls. */
package com.google.android.gms.ads.nativead;

public final class NativeAdOptions {
    private NativeAdOptions() {
    }

    public static final class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
