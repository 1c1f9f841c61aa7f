/* Stand-in for Google's next-gen mobile ads SDK FullScreenContentError (ad SDK); only the members this project calls. */
package com.google.android.libraries.ads.mobile.sdk.common;

public class FullScreenContentError {
    private final String message;

    public FullScreenContentError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
