/* Stand-in for the Liftoff Monetize (Vungle) SDK's VungleError (ad SDK); only the members this project calls.
 * NO_SERVE (10001) is the code the project maps to no fill. */
package com.vungle.ads;

public class VungleError extends Exception {
    public static final int NO_SERVE = 10001;

    private final int code;
    private final String errorMessage;

    public VungleError(int code, String errorMessage) {
        super(errorMessage);
        this.code = code;
        this.errorMessage = errorMessage;
    }

    public int getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
