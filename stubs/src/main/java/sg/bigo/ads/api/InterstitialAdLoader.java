/* Stand-in for the Bigo Ads SDK's InterstitialAdLoader (ad SDK); only the members this project calls.
 * loadAd answers on the main thread: loaded unless the slot id contains "nofill" (then error 1004, no fill). */
package sg.bigo.ads.api;

import android.os.Handler;
import android.os.Looper;

public class InterstitialAdLoader {
    private final AdLoadListener<InterstitialAd> listener;
    private final String ext;

    private InterstitialAdLoader(Builder builder) {
        this.listener = builder.listener;
        this.ext = builder.ext;
    }

    public void loadAd(InterstitialAdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            String slotId = request.getSlotId();
            if (slotId != null && slotId.contains("nofill")) {
                listener.onError(new AdError(AdError.ERROR_CODE_NO_FILL, "No fill"));
            } else {
                listener.onAdLoaded(new InterstitialAd());
            }
        });
    }

    public static class Builder {
        private AdLoadListener<InterstitialAd> listener;
        private String ext;

        public Builder withAdLoadListener(AdLoadListener<InterstitialAd> listener) {
            this.listener = listener;
            return this;
        }

        public Builder withExt(String ext) {
            this.ext = ext;
            return this;
        }

        public InterstitialAdLoader build() {
            return new InterstitialAdLoader(this);
        }
    }
}
