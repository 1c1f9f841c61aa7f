/* Stand-in for the Verve HyBid SDK's HyBidErrorCode (ad SDK): the code of the stand-in's load failures. */
package net.pubnative.lite.sdk;

public enum HyBidErrorCode {
    NO_FILL
}
