/* Stand-in for the Liftoff Monetize (Vungle) SDK's BannerAdSize (ad SDK); only the members this project calls.
 * Sizes are in dp. */
package com.vungle.ads;

public class BannerAdSize {
    public static final BannerAdSize BANNER = new BannerAdSize(320, 50);
    public static final BannerAdSize BANNER_LEADERBOARD = new BannerAdSize(728, 90);

    private final int width;
    private final int height;

    private BannerAdSize(int width, int height) {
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
