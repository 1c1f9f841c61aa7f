/* Stand-in for Google Mobile Ads' LoadAdError (ad SDK); only the members this project calls. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
