package com.fyber.fairbid;

import org.jetbrains.annotations.Nullable;

public abstract class TimeRange {
    public final long endTime;
    public final long startTime;

    @Nullable
    public final AuctionData extra;

    /**
     * The two-argument form leaves extra null, so getExtra may return null.
     */
    public TimeRange(long startTime, long endTime) {
        this(startTime, endTime, null);
    }

    @Nullable
    public AuctionData getExtra() {
        return this.extra;
    }

    public TimeRange(long startTime, long endTime, AuctionData auctionData) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.extra = auctionData;
    }
}
