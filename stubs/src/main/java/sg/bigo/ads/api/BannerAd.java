/* Stand-in for the Bigo Ads SDK's BannerAd (ad SDK); only the members this project calls, plus the banner view
 * (adView) and size a banner display needs. Once the view is attached to a window it reports the impression and a
 * click. */
package sg.bigo.ads.api;

import android.view.View;
import android.widget.FrameLayout;

import sg.bigo.ads.BigoAdSdk;

public class BannerAd {
    private final AdSize adSize;
    private AdInteractionListener adInteractionListener;
    private FrameLayout adView;
    private boolean impressionReported;

    BannerAd(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdInteractionListener getAdInteractionListener() {
        return adInteractionListener;
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.adInteractionListener = listener;
    }

    public boolean isExpired() {
        return false;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public View adView() {
        if (adView == null) {
            adView = new FrameLayout(BigoAdSdk.getContext()) {
                @Override
                protected void onAttachedToWindow() {
                    super.onAttachedToWindow();
                    if (!impressionReported && adInteractionListener != null) {
                        impressionReported = true;
                        adInteractionListener.onAdImpression();
                        adInteractionListener.onAdClicked();
                    }
                }
            };
        }
        return adView;
    }

    public void destroy() {
        adView = null;
        adInteractionListener = null;
    }
}
