/* Stand-in for the Bigo Ads SDK's BannerAdLoader (ad SDK); only the members this project calls.
 * loadAd answers on the main thread: loaded unless the slot id contains "nofill" (then error 1004, no fill). */
package sg.bigo.ads.api;

import android.os.Handler;
import android.os.Looper;

public class BannerAdLoader {
    private final AdLoadListener<BannerAd> listener;
    private final String ext;

    private BannerAdLoader(Builder builder) {
        this.listener = builder.listener;
        this.ext = builder.ext;
    }

    public void loadAd(BannerAdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            String slotId = request.getSlotId();
            if (slotId != null && slotId.contains("nofill")) {
                listener.onError(new AdError(AdError.ERROR_CODE_NO_FILL, "No fill"));
            } else {
                listener.onAdLoaded(new BannerAd(firstSize(request)));
            }
        });
    }

    private static AdSize firstSize(BannerAdRequest request) {
        AdSize[] sizes = request.getAdSizes();
        return sizes.length > 0 ? sizes[0] : AdSize.BANNER;
    }

    public static class Builder {
        private AdLoadListener<BannerAd> listener;
        private String ext;

        public Builder withAdLoadListener(AdLoadListener<BannerAd> listener) {
            this.listener = listener;
            return this;
        }

        public Builder withExt(String ext) {
            this.ext = ext;
            return this;
        }

        public BannerAdLoader build() {
            return new BannerAdLoader(this);
        }
    }
}
