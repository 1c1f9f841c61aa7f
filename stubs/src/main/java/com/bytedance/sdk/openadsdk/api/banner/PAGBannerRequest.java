/* Stand-in for the Pangle SDK's PAGBannerRequest (ad SDK); only the members this project calls. */
package com.bytedance.sdk.openadsdk.api.banner;

public class PAGBannerRequest {
    private final PAGBannerSize size;
    private String adString;

    public PAGBannerRequest(PAGBannerSize size) {
        this.size = size;
    }

    public PAGBannerSize getSize() {
        return size;
    }

    public void setAdString(String adString) {
        this.adString = adString;
    }
}
