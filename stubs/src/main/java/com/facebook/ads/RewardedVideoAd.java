/* Stand-in for the Meta Audience Network SDK's RewardedVideoAd (ad SDK); only the members this project calls.
 * loadAd answers on the main thread: loaded unless the placement id contains "nofill" (then error 1001, no fill);
 * show() reports the impression, then a click half a second later and the completion and the close a second later,
 * as an ad on screen for a second. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedVideoAd implements Ad {
    public interface RewardedVideoLoadAdConfig {
    }

    public interface RewardedVideoAdLoadConfigBuilder {
        RewardedVideoAdLoadConfigBuilder withAdListener(RewardedVideoAdListener listener);

        RewardedVideoAdLoadConfigBuilder withFailOnCacheFailureEnabled(boolean enabled);

        RewardedVideoAdLoadConfigBuilder withBid(String bid);

        RewardedVideoLoadAdConfig build();
    }

    private static final class Config implements RewardedVideoLoadAdConfig, RewardedVideoAdLoadConfigBuilder {
        private RewardedVideoAdListener listener;

        @Override
        public RewardedVideoAdLoadConfigBuilder withAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public RewardedVideoAdLoadConfigBuilder withFailOnCacheFailureEnabled(boolean enabled) {
            return this;
        }

        @Override
        public RewardedVideoAdLoadConfigBuilder withBid(String bid) {
            return this;
        }

        @Override
        public RewardedVideoLoadAdConfig build() {
            return this;
        }
    }

    private final String placementId;
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public RewardedVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public RewardedVideoAdLoadConfigBuilder buildLoadAdConfig() {
        return new Config();
    }

    public void loadAd(RewardedVideoLoadAdConfig config) {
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
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded || listener == null) {
            return false;
        }
        loaded = false;
        listener.onLoggingImpression(this);
        RewardedVideoAdListener shown = listener;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> shown.onAdClicked(this), 500);
        handler.postDelayed(() -> {
            shown.onRewardedVideoCompleted();
            shown.onRewardedVideoClosed();
        }, 1000);
        return true;
    }

    @Override
    public void destroy() {
        loaded = false;
    }
}
