/* Stand-in for Google Mobile Ads' MediaContent (ad SDK); only the members this project calls. */
package com.google.android.gms.ads;

public interface MediaContent {
    float getAspectRatio();

    boolean hasVideoContent();

    float getDuration();
}
