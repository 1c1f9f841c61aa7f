/* Stand-in for the Bigo Ads SDK's RewardVideoAd (ad SDK); only the members this project calls.
 * show() reports opened, the impression, a click, the reward and the close in that order; a shown ad counts as
 * expired. */
package sg.bigo.ads.api;

import android.os.Handler;
import android.os.Looper;

public class RewardVideoAd {
    private RewardAdInteractionListener listener;
    private boolean shown;

    RewardVideoAd() {
    }

    public void setAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public boolean isExpired() {
        return shown;
    }

    public void show() {
        if (shown) {
            if (listener != null) {
                listener.onAdError(new AdError(2000, "The ad has expired"));
            }
            return;
        }
        shown = true;
        if (listener != null) {
            listener.onAdOpened();
            listener.onAdImpression();
            // As an ad on screen: the click half a second in, the rest after a second.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> listener.onAdClicked(), 500);
            handler.postDelayed(() -> {
                listener.onAdRewarded();
                listener.onAdClosed();
            }, 1000);
        }
    }
}
