/* Stand-in for the Liftoff Monetize (Vungle) SDK's BidTokenCallback (ad SDK); only the members this project calls. */
package com.vungle.ads;

public interface BidTokenCallback {
    void onBidTokenCollected(String bidToken);

    void onBidTokenError(String errorMessage);
}
