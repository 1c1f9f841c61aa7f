/* Stand-in for the BidMachine SDK's BannerView (ad SDK); only the members this project calls.
 * load renders a won request on the main thread (otherwise error 103, no content); once loaded and attached to a
 * window it reports the impression and a click. */
package io.bidmachine.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import io.bidmachine.utils.BMError;

public class BannerView extends FrameLayout {
    private BannerListener listener;
    private boolean loaded;
    private boolean impressionReported;

    public BannerView(Context context) {
        super(context);
    }

    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    public void load(BannerRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (request.getAuctionResult() == null) {
                listener.onAdLoadFailed(this, new BMError(BMError.NO_CONTENT, "No content"));
            } else {
                loaded = true;
                listener.onAdLoaded(this);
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
            listener.onAdImpression(this);
            listener.onAdClicked(this);
        }
    }

    public void destroy() {
        loaded = false;
        listener = null;
    }
}
