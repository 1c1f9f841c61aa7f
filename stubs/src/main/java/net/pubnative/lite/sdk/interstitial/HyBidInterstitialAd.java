/* Stand-in for the Verve HyBid SDK's HyBidInterstitialAd (ad SDK); only the members this project calls. Its Listener
 * has the callbacks of HyBid's interstitial listener (the project's implementors are not in the tree).
 * load/prepareAd answer on the main thread: loaded unless the zone id (or the markup) contains "nofill" (then a
 * NO_FILL HyBidError); show reports the impression, then a click half a second later and the dismissal a second
 * later, as an ad on screen for a second. */
package net.pubnative.lite.sdk.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.pubnative.lite.sdk.HyBidError;
import net.pubnative.lite.sdk.HyBidErrorCode;

public class HyBidInterstitialAd {
    public interface Listener {
        void onInterstitialLoaded();

        void onInterstitialLoadFailed(Throwable error);

        void onInterstitialImpression();

        void onInterstitialDismissed();

        void onInterstitialClick();
    }

    private final String zoneId;
    private final Listener listener;
    private String mediationVendor;
    private boolean mediation;
    private boolean ready;

    public HyBidInterstitialAd(Context context, String appToken, String zoneId, Listener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public HyBidInterstitialAd(Context context, String zoneId, Listener listener) {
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
                listener.onInterstitialLoadFailed(new HyBidError(HyBidErrorCode.NO_FILL));
            } else {
                ready = true;
                listener.onInterstitialLoaded();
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
        listener.onInterstitialImpression();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(listener::onInterstitialClick, 500);
        handler.postDelayed(listener::onInterstitialDismissed, 1000);
    }
}
