/* Stand-in for the Meta Audience Network SDK's AdView (ad SDK); only the members this project calls.
 * loadAd answers on the main thread: loaded unless the placement id contains "nofill" (then error 1001, no fill);
 * once a loaded banner is attached to a window it reports the impression and a click. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Unlike Audience Network's banner, this one ignores the bid and the AdSize, and fires a click
 * with the impression where the real SDK waits for a tap; the impression goes out once, when both
 * loading and window attachment are done, and destroy() drops the listener so that a pending load
 * answer is discarded.
 */
public class AdView extends FrameLayout implements Ad {
    public interface AdViewLoadConfig {
    }

    public interface AdViewLoadConfigBuilder {
        AdViewLoadConfigBuilder withBid(String bid);

        AdViewLoadConfigBuilder withAdListener(AdListener listener);

        AdViewLoadConfig build();
    }

    private static final class Config implements AdViewLoadConfig, AdViewLoadConfigBuilder {
        private AdListener listener;

        @Override
        public AdViewLoadConfigBuilder withBid(String bid) {
            return this;
        }

        @Override
        public AdViewLoadConfigBuilder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public AdViewLoadConfig build() {
            return this;
        }
    }

    private final String placementId;
    private AdListener listener;
    private boolean loaded;
    private boolean impressionLogged;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new Config();
    }

    public void loadAd(AdViewLoadConfig config) {
        listener = ((Config) config).listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (placementId != null && placementId.contains("nofill")) {
                listener.onError(this, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill"));
            } else {
                loaded = true;
                listener.onAdLoaded(this);
                if (isAttachedToWindow()) {
                    logImpression();
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) {
            logImpression();
        }
    }

    private void logImpression() {
        if (!impressionLogged && listener != null) {
            impressionLogged = true;
            listener.onLoggingImpression(this);
            listener.onAdClicked(this);
        }
    }

    @Override
    public void destroy() {
        loaded = false;
        listener = null;
    }
}
