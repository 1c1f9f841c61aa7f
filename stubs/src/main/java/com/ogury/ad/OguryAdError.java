/* Stand-in for the Ogury SDK's OguryAdError (ad SDK); only the members this project calls.
 * NO_FILL (2008) is the stand-in's no-fill code. */
package com.ogury.ad;

public class OguryAdError {
    public static final int NO_FILL = 2008;

    private final int code;
    private final String message;

    public OguryAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
