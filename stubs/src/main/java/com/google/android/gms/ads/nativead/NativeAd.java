/* Stand-in for Google Mobile Ads' NativeAd (ad SDK); only the members this project calls. */
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.ResponseInfo;

import java.util.List;

public abstract class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();

        public abstract Uri getUri();
    }

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract String getAdvertiser();

    public abstract String getStore();

    public abstract String getPrice();

    public abstract Double getStarRating();

    public abstract Image getIcon();

    public abstract List<Image> getImages();

    public abstract MediaContent getMediaContent();

    public abstract ResponseInfo getResponseInfo();

    public abstract void destroy();

    /** Called by NativeAdView when the ad is set on it. */
    protected void recordShown() {
    }

    /** Called by NativeAdView when one of its asset views is clicked. */
    protected void recordClick() {
    }

    static void shownIn(NativeAd ad) {
        ad.recordShown();
    }

    static void clickedIn(NativeAd ad) {
        ad.recordClick();
    }
}
