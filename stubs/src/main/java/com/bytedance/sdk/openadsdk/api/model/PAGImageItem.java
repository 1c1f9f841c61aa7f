/* Stand-in for the Pangle SDK's PAGImageItem (ad SDK); only the members this project calls. */
package com.bytedance.sdk.openadsdk.api.model;

public class PAGImageItem {
    private final String imageUrl;
    private final int width;
    private final int height;

    public PAGImageItem(String imageUrl, int width, int height) {
        this.imageUrl = imageUrl;
        this.width = width;
        this.height = height;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
