/* Stand-in for the Pangle SDK's PAGBannerAd (ad SDK); only the members this project calls, plus the banner view
 * (getBannerView, built with the context PAGSdk was initialized with) and destroy() that a banner display needs.
 * loadAd answers on the main thread: loaded unless the slot id contains "nofill" (then error 20001, no ad);
 * once the banner view is attached to a window it reports showed and a click. */
package com.bytedance.sdk.openadsdk.api.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.api.PangleAd;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;

public class PAGBannerAd implements PangleAd {
    private final PAGBannerSize size;
    private PAGBannerAdInteractionListener listener;
    private FrameLayout bannerView;
    private boolean shown;

    private PAGBannerAd(PAGBannerSize size) {
        this.size = size;
    }

    public static void loadAd(String slotId, PAGBannerRequest request, PAGBannerAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (slotId != null && slotId.contains("nofill")) {
                listener.onError(20001, "No ad");
            } else {
                listener.onAdLoaded(new PAGBannerAd(request.getSize()));
            }
        });
    }

    public void setAdInteractionListener(PAGBannerAdInteractionListener listener) {
        this.listener = listener;
    }

    public PAGBannerSize getBannerSize() {
        return size;
    }

    public View getBannerView() {
        return getBannerView(PAGSdk.initContext());
    }

    public View getBannerView(Context context) {
        if (bannerView == null) {
            bannerView = new FrameLayout(context) {
                @Override
                protected void onAttachedToWindow() {
                    super.onAttachedToWindow();
                    if (!shown && listener != null) {
                        shown = true;
                        listener.onAdShowed();
                        listener.onAdClicked();
                    }
                }
            };
        }
        return bannerView;
    }

    public void destroy() {
        bannerView = null;
        listener = null;
    }
}
