/*
 * Abstract holder of a start time, an end time and optional auction response data; the
 * two-argument constructor leaves that data null, and both times are stored exactly as given.
 */
package com.fyber.fairbid;

import org.jetbrains.annotations.Nullable;

public abstract class TimeRange {
    public final long endTime;
    public final long startTime;

    @Nullable
    public final BaseAdResponse extra;

    public TimeRange(long startTime, long endTime) {
        this(startTime, endTime, null);
    }

    @Nullable
    public BaseAdResponse getExtra() {
        return this.extra;
    }

    public TimeRange(long startTime, long endTime, BaseAdResponse auctionData) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.extra = auctionData;
    }
}
