/* Stand-in for the Chartboost SDK's Rewarded (ad SDK); only the members this project calls.
 * cache() answers on the main thread: loaded unless the location contains "nofill" (then NO_AD_FOUND);
 * show() reports requested-to-show, shown, the impression, then a click half a second later and the
 * reward and the dismissal a second later, as an ad on screen for a second. */
package com.chartboost.sdk.ads;

import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.callbacks.RewardedCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.RewardEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;

public class Rewarded {
    private final String location;
    private final RewardedCallback callback;
    private boolean cached;

    public Rewarded(String location, RewardedCallback callback) {
        this.location = location;
        this.callback = callback;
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

    public boolean isCached() {
        return cached;
    }

    public void show() {
        ShowEvent event = new ShowEvent(this);
        callback.onAdRequestedToShow(event);
        if (!cached) {
            callback.onAdShown(event, new ShowError(ShowError.Code.NO_CACHED_AD, null));
            return;
        }
        cached = false;
        callback.onAdShown(event, null);
        callback.onImpressionRecorded(new ImpressionEvent(this));
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> callback.onAdClicked(new ClickEvent(this), null), 500);
        handler.postDelayed(() -> {
            callback.onRewardEarned(new RewardEvent(this, 1));
            callback.onAdDismiss(new DismissEvent(this));
        }, 1000);
    }
}
