/* Stand-in for the Verve HyBid SDK's HyBidError (ad SDK): the Throwable its load-failure callbacks carry. */
package net.pubnative.lite.sdk;

public class HyBidError extends Exception {
    private final HyBidErrorCode errorCode;

    public HyBidError(HyBidErrorCode errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    public HyBidErrorCode getErrorCode() {
        return errorCode;
    }
}
