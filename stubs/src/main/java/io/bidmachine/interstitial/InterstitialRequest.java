/* Stand-in for the BidMachine SDK's InterstitialRequest (ad SDK); only the members this project calls.
 * request() runs the auction on the main thread: won unless the placement id contains "nofill" (then error 103, no
 * content). */
package io.bidmachine.interstitial;

import android.content.Context;

import io.bidmachine.models.AdRequests;
import io.bidmachine.models.AuctionResult;
import io.bidmachine.utils.BMError;

public class InterstitialRequest {
    public interface AdRequestListener {
        void onRequestSuccess(InterstitialRequest request, AuctionResult auctionResult);

        void onRequestFailed(InterstitialRequest request, BMError error);

        void onRequestExpired(InterstitialRequest request);
    }

    private final String placementId;
    private final AdRequestListener listener;
    private AuctionResult auctionResult;

    private InterstitialRequest(Builder builder) {
        this.placementId = builder.placementId;
        this.listener = builder.listener;
    }

    AuctionResult getAuctionResult() {
        return auctionResult;
    }

    public boolean isExpired() {
        return false;
    }

    public void request(Context context) {
        AdRequests.run(placementId, new AdRequests.Outcome() {
            @Override
            public void won(AuctionResult result) {
                auctionResult = result;
                if (listener != null) {
                    listener.onRequestSuccess(InterstitialRequest.this, result);
                }
            }

            @Override
            public void lost(BMError error) {
                if (listener != null) {
                    listener.onRequestFailed(InterstitialRequest.this, error);
                }
            }
        });
    }

    public static class Builder {
        private String placementId;
        private AdRequestListener listener;

        public Builder setPlacementId(String placementId) {
            this.placementId = placementId;
            return this;
        }

        public Builder setListener(AdRequestListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialRequest build() {
            return new InterstitialRequest(this);
        }
    }
}
