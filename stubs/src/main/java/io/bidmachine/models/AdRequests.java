/* Stand-in helper for the BidMachine SDK (ad SDK): how its requests answer. An auction is won unless the placement id
 * contains "nofill" (then error 103, no content); the price is derived from the placement id. */
package io.bidmachine.models;

import android.os.Handler;
import android.os.Looper;

import io.bidmachine.utils.BMError;

public final class AdRequests {
    public interface Outcome {
        void won(AuctionResult result);

        void lost(BMError error);
    }

    private AdRequests() {
    }

    public static void run(String placementId, Outcome outcome) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (placementId != null && placementId.contains("nofill")) {
                outcome.lost(new BMError(BMError.NO_CONTENT, "No content"));
            } else {
                double price = 1.0 + Math.abs(String.valueOf(placementId).hashCode() % 500) / 100.0;
                outcome.won(() -> price);
            }
        });
    }
}
