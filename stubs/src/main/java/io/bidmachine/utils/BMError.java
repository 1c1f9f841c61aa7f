/* Stand-in for the BidMachine SDK's BMError (ad SDK); only the members this project calls.
 * NO_CONTENT (103) is the stand-in's no-fill code. */
package io.bidmachine.utils;

public class BMError {
    public static final int NO_CONTENT = 103;
    public static final BMError Expired = new BMError(107, "Ad expired");
    public static final BMError RequestExpired = new BMError(107, "Request expired");

    private final int code;
    private final String message;

    public BMError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "BMError{code=" + code + ", message=" + message + "}";
    }
}
