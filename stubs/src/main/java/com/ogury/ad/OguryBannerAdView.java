/* Stand-in for the Ogury SDK's OguryBannerAdView (ad SDK); only the members this project calls.
 * load answers on the main thread: loaded unless the ad unit id contains "nofill" (then error 2008, no fill);
 * once a loaded banner is attached to a window it reports the impression and a click. */
package com.ogury.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.ogury.ad.common.OguryMediation;

public class OguryBannerAdView extends FrameLayout {
    private final String adUnitId;
    private final OguryBannerAdSize adSize;
    private OguryBannerAdViewListener listener;
    private boolean loaded;
    private boolean impressionReported;

    public OguryBannerAdView(Context context, String adUnitId, OguryBannerAdSize adSize, OguryMediation mediation) {
        super(context);
        this.adUnitId = adUnitId;
        this.adSize = adSize;
    }

    public OguryBannerAdSize getAdSize() {
        return adSize;
    }

    public void setListener(OguryBannerAdViewListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (adUnitId != null && adUnitId.contains("nofill")) {
                listener.onAdError(this, new OguryAdError(OguryAdError.NO_FILL, "No fill"));
            } else {
                loaded = true;
                listener.onAdLoaded(this);
                if (isAttachedToWindow()) {
                    reportImpression();
                }
            }
        });
    }

    public void load(String markup) {
        load();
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
            listener.onAdImpression(this);
            listener.onAdClicked(this);
        }
    }
}
