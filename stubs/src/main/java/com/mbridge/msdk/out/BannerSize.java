/* Stand-in for the Mintegral SDK's BannerSize (ad SDK); only the members this project calls. Sizes are in dp;
 * type 3 (the project's tablet choice) is 728x90 and type 4 is 320x50 when no size is given. */
package com.mbridge.msdk.out;

public class BannerSize {
    private final int width;
    private final int height;

    public BannerSize(int sizeType, int width, int height) {
        if (width > 0 && height > 0) {
            this.width = width;
            this.height = height;
        } else if (sizeType == 3) {
            this.width = 728;
            this.height = 90;
        } else {
            this.width = 320;
            this.height = 50;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
