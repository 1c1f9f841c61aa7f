/* Stand-in for the BidMachine SDK's RewardedRequest (ad SDK); only the members this project calls.
 * request() runs the auction on the main thread: won unless the placement id contains "nofill" (then error 103, no
 * content). */
package io.bidmachine.rewarded;

import android.content.Context;

import io.bidmachine.models.AdRequests;
import io.bidmachine.models.AuctionResult;
import io.bidmachine.utils.BMError;

public class RewardedRequest {
    public interface AdRequestListener {
        void onRequestSuccess(RewardedRequest request, AuctionResult auctionResult);

        void onRequestFailed(RewardedRequest request, BMError error);

        void onRequestExpired(RewardedRequest request);
    }

    private final String placementId;
    private final AdRequestListener listener;
    private AuctionResult auctionResult;

    private RewardedRequest(Builder builder) {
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
                    listener.onRequestSuccess(RewardedRequest.this, result);
                }
            }

            @Override
            public void lost(BMError error) {
                if (listener != null) {
                    listener.onRequestFailed(RewardedRequest.this, error);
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

        public RewardedRequest build() {
            return new RewardedRequest(this);
        }
    }
}
