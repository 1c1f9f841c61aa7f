/* Stand-in for the InMobi SDK's InMobiInterstitial (ad SDK); only the members this project calls.
 * load answers on the main thread: loaded, unless the bid markup given contains "nofill" (then NO_FILL) (InMobi
 * placement ids are numbers); show reports displayed and the impression, then a click half a second later and the
 * rewards and the dismissal a second later, as an ad on screen for a second. */
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitial {
    private final long placementId;
    private InterstitialAdEventListener listener;
    private Map<String, String> extras = new HashMap<>();
    private boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public void setListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void load() {
        answer(false);
    }

    public void load(byte[] markup) {
        answer(markup != null && new String(markup, StandardCharsets.UTF_8).contains("nofill"));
    }

    private void answer(boolean noFill) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (noFill) {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL,
                        "No fill"));
            } else {
                ready = true;
                listener.onAdLoadSucceeded(this, new AdMetaInfo(String.valueOf(placementId)));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        if (listener == null) {
            return;
        }
        if (!ready) {
            listener.onAdDisplayFailed(this);
            return;
        }
        ready = false;
        AdMetaInfo info = new AdMetaInfo(String.valueOf(placementId));
        listener.onAdDisplayed(this, info);
        listener.onAdImpression(this);
        InterstitialAdEventListener shown = listener;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> shown.onAdClicked(this, new HashMap<>()), 500);
        handler.postDelayed(() -> {
            shown.onRewardsUnlocked(this, new HashMap<>());
            shown.onAdDismissed(this);
        }, 1000);
    }
}
