/*
 * The outcome of one auction request, with when the request started and when its answer came.
 * A fill is an AuctionBaseAd; an answer without an ad is a NoFillAuctionResult.
 */
package com.fyber.fairbid;

public class AuctionResult {
    public final long startTime;
    public final long endTime;

    public AuctionResult(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
