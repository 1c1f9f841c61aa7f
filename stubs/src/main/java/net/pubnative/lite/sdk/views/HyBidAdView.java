/* Stand-in for the Verve HyBid SDK's HyBidAdView (ad SDK); only the members this project calls. Its Listener has
 * the callbacks of HyBid's banner listener (the project's implementors are not in the tree).
 * load/renderAd answer on the main thread: loaded unless the zone id (or the markup rendered) contains "nofill" (then
 * a NO_FILL HyBidError); once a loaded banner is attached to a window it reports the impression and a click. */
package net.pubnative.lite.sdk.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import net.pubnative.lite.sdk.HyBidError;
import net.pubnative.lite.sdk.HyBidErrorCode;
import net.pubnative.lite.sdk.models.AdSize;
import net.pubnative.lite.sdk.models.ImpressionTrackingMethod;

public class HyBidAdView extends FrameLayout {
    public interface Listener {
        void onAdLoaded();

        void onAdLoadFailed(Throwable error);

        void onAdImpression();

        void onAdClick();
    }

    private AdSize adSize = AdSize.SIZE_320x50;
    private String mediationVendor;
    private boolean mediation;
    private ImpressionTrackingMethod trackingMethod;
    private Listener listener;
    private boolean loaded;
    private boolean impressionReported;

    public HyBidAdView(Context context) {
        super(context);
    }

    public void setMediationVendor(String vendor) {
        this.mediationVendor = vendor;
    }

    public void setMediation(boolean mediation) {
        this.mediation = mediation;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setTrackingMethod(ImpressionTrackingMethod method) {
        this.trackingMethod = method;
    }

    public void load(String appToken, String zoneId, Listener listener) {
        answer(zoneId, listener);
    }

    public void renderAd(String markup, Listener listener) {
        answer(markup, listener);
    }

    private void answer(String id, Listener adListener) {
        this.listener = adListener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (id != null && id.contains("nofill")) {
                listener.onAdLoadFailed(new HyBidError(HyBidErrorCode.NO_FILL));
            } else {
                loaded = true;
                listener.onAdLoaded();
                if (isAttachedToWindow()) {
                    reportImpression();
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) {
            reportImpression();
        }
    }

    private void reportImpression() {
        if (!impressionReported && listener != null) {
            impressionReported = true;
            listener.onAdImpression();
            listener.onAdClick();
        }
    }

    public void destroy() {
        loaded = false;
        listener = null;
    }
}
