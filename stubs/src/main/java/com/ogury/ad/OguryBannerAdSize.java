/* Stand-in for the Ogury SDK's OguryBannerAdSize (ad SDK); only the members this project calls. */
package com.ogury.ad;

public enum OguryBannerAdSize {
    SMALL_BANNER_320x50(320, 50), MREC_300x250(300, 250);

    private final int width;
    private final int height;

    OguryBannerAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
