/* Stand-in for the Liftoff Monetize (Vungle) SDK's BaseAd (ad SDK): the common type of its ads.
 * load answers on the main thread: loaded unless the placement id contains "nofill" (then error 10001, no serve). */
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class BaseAd {
    private final Context context;
    private final String placementId;
    private boolean loaded;

    protected BaseAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public Context getContext() {
        return context;
    }

    public String getPlacementId() {
        return placementId;
    }

    abstract BaseAdListener listener();

    boolean isLoaded() {
        return loaded;
    }

    void consume() {
        loaded = false;
    }

    public void load() {
        load(null);
    }

    public void load(String markup) {
        new Handler(Looper.getMainLooper()).post(() -> {
            BaseAdListener listener = listener();
            if (listener == null) {
                return;
            }
            if (placementId != null && placementId.contains("nofill")) {
                listener.onAdFailedToLoad(this, new VungleError(VungleError.NO_SERVE, "No ad available"));
            } else {
                loaded = true;
                listener.onAdLoaded(this);
                onLoaded();
            }
        });
    }

    void onLoaded() {
    }
}
