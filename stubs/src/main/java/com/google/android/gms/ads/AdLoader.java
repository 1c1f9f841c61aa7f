/* Stand-in for Google Mobile Ads' AdLoader (ad SDK); only the members this project calls.
 * loadAd answers on the main thread: a native ad unless the ad unit id contains "nofill" (then ERROR_CODE_NO_FILL
 * through the AdListener). The ad's headline is its ad unit id, its body and call to action name it, its icon is a
 * plain square; showing it in a NativeAdView reports the impression, a click on its views a click, on the AdListener. */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.Collections;
import java.util.List;

/**
 * Serves every load locally with no network request, unlike the real AdLoader: a task posted to
 * the main thread hands over a made-up native ad, or reports a no-fill error to the AdListener
 * when the ad unit id contains "nofill".
 */
public class AdLoader {
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        this.adUnitId = builder.adUnitId;
        this.nativeAdLoadedListener = builder.nativeAdLoadedListener;
        this.adListener = builder.adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId != null && adUnitId.contains("nofill")) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."));
                }
                return;
            }
            if (nativeAdLoadedListener != null) {
                nativeAdLoadedListener.onNativeAdLoaded(new LoadedNativeAd(adUnitId, adListener));
            }
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    private static final class LoadedNativeAd extends NativeAd {
        private final String headline;
        private AdListener adListener;

        LoadedNativeAd(String headline, AdListener adListener) {
            this.headline = headline;
            this.adListener = adListener;
        }

        @Override
        public String getHeadline() {
            return headline;
        }

        @Override
        public String getBody() {
            return "An ad of " + headline;
        }

        @Override
        public String getCallToAction() {
            return "Open";
        }

        @Override
        public String getAdvertiser() {
            return null;
        }

        @Override
        public String getStore() {
            return null;
        }

        @Override
        public String getPrice() {
            return null;
        }

        @Override
        public Double getStarRating() {
            return null;
        }

        @Override
        public Image getIcon() {
            return new Image() {
                @Override
                public Drawable getDrawable() {
                    ShapeDrawable square = new ShapeDrawable();
                    square.getPaint().setColor(Color.rgb(0x1E, 0x88, 0xE5));
                    square.setIntrinsicWidth(48);
                    square.setIntrinsicHeight(48);
                    return square;
                }

                @Override
                public Uri getUri() {
                    return null;
                }
            };
        }

        @Override
        public List<Image> getImages() {
            return Collections.emptyList();
        }

        @Override
        public MediaContent getMediaContent() {
            return null;
        }

        @Override
        public ResponseInfo getResponseInfo() {
            return new ResponseInfo(null);
        }

        @Override
        protected void recordShown() {
            if (adListener != null) {
                adListener.onAdImpression();
            }
        }

        @Override
        protected void recordClick() {
            if (adListener != null) {
                adListener.onAdClicked();
            }
        }

        @Override
        public void destroy() {
            adListener = null;
        }
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener;
        private AdListener adListener;

        /**
         * The context is ignored in this stub.
         */
        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeAdLoadedListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        /**
         * The options are dropped here, whereas the real builder applies them to the native ads it
         * loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
