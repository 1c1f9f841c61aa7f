/* Stand-in for the myTarget SDK's RewardedAd (ad SDK); only the members this project calls.
 * load answers on the main thread: loaded (myTarget slot ids are numbers, so a plain load always fills); loadFromBid
 * fails with "No ad" when the bid markup contains "nofill"; show reports display, a click, the reward and dismissal
 * in that order. */
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.my.target.common.models.IAdLoadingError;

public class RewardedAd {
    public interface RewardedAdListener {
        void onLoad(RewardedAd ad);

        void onNoAd(IAdLoadingError error, RewardedAd ad);

        void onClick(RewardedAd ad);

        void onDisplay(RewardedAd ad);

        void onDismiss(RewardedAd ad);

        void onReward(Reward reward, RewardedAd ad);
    }

    private final int slotId;
    private RewardedAdListener listener;
    private boolean loaded;

    public RewardedAd(int slotId, Context context) {
        this.slotId = slotId;
    }

    public RewardedAdListener getListener() {
        return listener;
    }

    public void setListener(RewardedAdListener listener) {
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
        listener.onReward(new Reward("default"), this);
        listener.onDismiss(this);
    }

    public void destroy() {
        loaded = false;
    }
}
