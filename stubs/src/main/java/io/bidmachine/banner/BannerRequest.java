/* Stand-in for the BidMachine SDK's BannerRequest (ad SDK); only the members this project calls.
 * request() runs the auction on the main thread: won unless the placement id contains "nofill" (then error 103, no
 * content). */
package io.bidmachine.banner;

import android.content.Context;

import io.bidmachine.models.AdRequests;
import io.bidmachine.models.AuctionResult;
import io.bidmachine.utils.BMError;

/**
 * Here request() settles the auction locally through AdRequests, not at BidMachine's servers, and
 * keeps a won result for BannerView.load.
 */
public class BannerRequest {
    public interface AdRequestListener {
        void onRequestSuccess(BannerRequest request, AuctionResult auctionResult);

        void onRequestFailed(BannerRequest request, BMError error);

        void onRequestExpired(BannerRequest request);
    }

    private final BannerSize size;
    private final String placementId;
    private final AdRequestListener listener;
    private AuctionResult auctionResult;

    private BannerRequest(Builder builder) {
        this.size = builder.size;
        this.placementId = builder.placementId;
        this.listener = builder.listener;
    }

    BannerSize getSize() {
        return size;
    }

    AuctionResult getAuctionResult() {
        return auctionResult;
    }

    /**
     * Fixed false, and onRequestExpired is never called, unlike BidMachine, whose requests expire.
     */
    public boolean isExpired() {
        return false;
    }

    public void request(Context context) {
        AdRequests.run(placementId, new AdRequests.Outcome() {
            @Override
            public void won(AuctionResult result) {
                auctionResult = result;
                if (listener != null) {
                    listener.onRequestSuccess(BannerRequest.this, result);
                }
            }

            @Override
            public void lost(BMError error) {
                if (listener != null) {
                    listener.onRequestFailed(BannerRequest.this, error);
                }
            }
        });
    }

    public static class Builder {
        private BannerSize size = BannerSize.Size_320x50;
        private String placementId;
        private AdRequestListener listener;

        public Builder setSize(BannerSize size) {
            this.size = size;
            return this;
        }

        public Builder setPlacementId(String placementId) {
            this.placementId = placementId;
            return this;
        }

        public Builder setListener(AdRequestListener listener) {
            this.listener = listener;
            return this;
        }

        public BannerRequest build() {
            return new BannerRequest(this);
        }
    }
}
