/* Stand-in for Google's next-gen mobile ads SDK AdView (ad SDK); only the members this project calls.
 * loadAd answers on the main thread: a BannerAd unless the ad unit id contains "nofill" (then a no-fill LoadAdError). */
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

public class AdView extends FrameLayout {
    private BannerAd bannerAd;

    public AdView(Context context) {
        super(context);
    }

    public void loadAd(BannerAdRequest request, AdLoadCallback<BannerAd> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String adUnitId = request.getAdUnitId();
            if (adUnitId != null && adUnitId.contains("nofill")) {
                callback.onAdFailedToLoad(new LoadAdError("No fill."));
            } else {
                bannerAd = new BannerAd(this, request.getAdSize());
                callback.onAdLoaded(bannerAd);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (bannerAd != null) {
            bannerAd.onDisplayed();
        }
    }

    public void destroy() {
        bannerAd = null;
    }
}
