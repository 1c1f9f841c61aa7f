/* Stand-in for the Verve HyBid SDK's HyBidRewardedAd (ad SDK); only the members this project calls. Its Listener has
 * the callbacks of HyBid's rewarded listener (the project's implementors are not in the tree).
 * load/prepareAd answer on the main thread: loaded unless the zone id (or the markup) contains "nofill" (then a
 * NO_FILL HyBidError); show reports opened, then a click half a second later and the reward and closed a second
 * later, as an ad on screen for a second. */
package net.pubnative.lite.sdk.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.pubnative.lite.sdk.HyBidError;
import net.pubnative.lite.sdk.HyBidErrorCode;

public class HyBidRewardedAd {
    public interface Listener {
        void onRewardedLoaded();

        void onRewardedLoadFailed(Throwable error);

        void onRewardedOpened();

        void onRewardedClosed();

        void onRewardedClick();

        void onReward();
    }

    private final String zoneId;
    private final Listener listener;
    private String mediationVendor;
    private boolean mediation;
    private boolean ready;

    public HyBidRewardedAd(Context context, String appToken, String zoneId, Listener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public HyBidRewardedAd(Context context, String zoneId, Listener listener) {
        this(context, null, zoneId, listener);
    }

    public void setMediationVendor(String vendor) {
        this.mediationVendor = vendor;
    }

    public void setMediation(boolean mediation) {
        this.mediation = mediation;
    }

    public void load() {
        answer(zoneId);
    }

    public void prepareAd(String markup) {
        answer(markup);
    }

    private void answer(String id) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (id == null || id.contains("nofill")) {
                listener.onRewardedLoadFailed(new HyBidError(HyBidErrorCode.NO_FILL));
            } else {
                ready = true;
                listener.onRewardedLoaded();
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        if (!ready || listener == null) {
            return;
        }
        ready = false;
        listener.onRewardedOpened();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(listener::onRewardedClick, 500);
        handler.postDelayed(() -> {
            listener.onReward();
            listener.onRewardedClosed();
        }, 1000);
    }
}
