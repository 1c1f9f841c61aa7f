/* Stand-in for the myTarget SDK's InterstitialAd (ad SDK); only the members this project calls.
 * load answers on the main thread: loaded (myTarget slot ids are numbers, so a plain load always fills); loadFromBid
 * fails with "No ad" when the bid markup contains "nofill"; show reports display, a click, video completion and
 * dismissal in that order. */
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.my.target.common.models.IAdLoadingError;

public class InterstitialAd {
    public interface InterstitialAdListener {
        void onLoad(InterstitialAd ad);

        void onNoAd(IAdLoadingError error, InterstitialAd ad);

        void onClick(InterstitialAd ad);

        void onDisplay(InterstitialAd ad);

        void onDismiss(InterstitialAd ad);

        void onVideoCompleted(InterstitialAd ad);
    }

    private final int slotId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(int slotId, Context context) {
        this.slotId = slotId;
    }

    public InterstitialAdListener getListener() {
        return listener;
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        answer(false);
    }

    public void loadFromBid(String bid) {
        answer(bid == null || bid.contains("nofill"));
    }

    private void answer(boolean noAd) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (noAd) {
                listener.onNoAd(new LoadingError("No ad"), this);
            } else {
                loaded = true;
                listener.onLoad(this);
            }
        });
    }

    public void show() {
        if (!loaded || listener == null) {
            return;
        }
        loaded = false;
        listener.onDisplay(this);
        listener.onClick(this);
        listener.onVideoCompleted(this);
        listener.onDismiss(this);
    }

    public void destroy() {
        loaded = false;
    }
}
