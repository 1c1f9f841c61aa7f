/*
 * An auction outcome that carries an ad: the auction's start and end times and the answer the ad
 * was priced with. Declared in Java so that callers may read the answer as getAuctionData() or as
 * the auctionData property.
 */
package com.fyber.fairbid;

public abstract class AuctionBaseAd extends AuctionResult {
    private final BaseAdResponse auctionData;

    public AuctionBaseAd(long startTime, long endTime, BaseAdResponse auctionData) {
        super(startTime, endTime);
        this.auctionData = auctionData;
    }

    public BaseAdResponse getAuctionData() {
        return auctionData;
    }
}
