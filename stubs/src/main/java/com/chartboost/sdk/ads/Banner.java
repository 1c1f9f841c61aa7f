/* Stand-in for the Chartboost SDK's Banner (ad SDK); only the members this project calls.
 * cache() answers on the main thread: loaded unless the location contains "nofill" (then NO_AD_FOUND);
 * show() reports requested-to-show, shown, the impression and a click in that order. Sizes are in dp. */
package com.chartboost.sdk.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.chartboost.sdk.callbacks.BannerCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;

/**
 * Unlike the Chartboost banner, this one decides fill from the location string alone, not from a
 * server, and every cached show fires a click that the real SDK reports only on a user's tap;
 * show() answers NO_CACHED_AD until cache()'s posted answer has run.
 */
public class Banner extends FrameLayout {
    public enum BannerSize {
        STANDARD, MEDIUM, LEADERBOARD
    }

    private final String location;
    private final BannerSize size;
    private final BannerCallback callback;
    private boolean cached;

    public Banner(Context context, String location, BannerSize size, BannerCallback callback) {
        super(context);
        this.location = location;
        this.size = size;
        this.callback = callback;
    }

    public int getBannerWidth() {
        switch (size) {
            case MEDIUM:
                return 300;
            case LEADERBOARD:
                return 728;
            default:
                return 320;
        }
    }

    public int getBannerHeight() {
        switch (size) {
            case MEDIUM:
                return 250;
            case LEADERBOARD:
                return 90;
            default:
                return 50;
        }
    }

        public void cache() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (location != null && location.contains("nofill")) {
                callback.onAdLoaded(new CacheEvent(this), new CacheError(CacheError.Code.NO_AD_FOUND));
            } else {
                cached = true;
                callback.onAdLoaded(new CacheEvent(this), null);
            }
        });
    }

    public void show() {
        ShowEvent event = new ShowEvent(this);
        callback.onAdRequestedToShow(event);
        if (!cached) {
            callback.onAdShown(event, new ShowError(ShowError.Code.NO_CACHED_AD, null));
            return;
        }
        callback.onAdShown(event, null);
        callback.onImpressionRecorded(new ImpressionEvent(this));
        callback.onAdClicked(new ClickEvent(this), null);
    }
}
