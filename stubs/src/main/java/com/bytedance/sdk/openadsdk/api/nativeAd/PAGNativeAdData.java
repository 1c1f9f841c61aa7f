/* Stand-in for the Pangle SDK's PAGNativeAdData (ad SDK); only the members this project calls.
 * The stand-in's native ad has its slot id as title and no other assets. */
package com.bytedance.sdk.openadsdk.api.nativeAd;

import android.view.View;

import com.bytedance.sdk.openadsdk.api.model.PAGImageItem;

public class PAGNativeAdData {
    public enum PAGNativeMediaType {
        MEDIA_TYPE_APP, MEDIA_TYPE_VIDEO
    }

    private final String title;

    PAGNativeAdData(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return null;
    }

    public String getButtonText() {
        return null;
    }

    public PAGNativeMediaType getMediaType() {
        return PAGNativeMediaType.MEDIA_TYPE_APP;
    }

    public PAGImageItem getIcon() {
        return null;
    }

    public View getMediaView() {
        return null;
    }

    public View getAdChoicesView() {
        return null;
    }

    public View getAdLogoView() {
        return null;
    }
}
