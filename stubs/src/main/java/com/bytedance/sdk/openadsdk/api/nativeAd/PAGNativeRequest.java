/* Stand-in for the Pangle SDK's PAGNativeRequest (ad SDK); only the members this project calls. */
package com.bytedance.sdk.openadsdk.api.nativeAd;

public class PAGNativeRequest {
    private String adString;

    public void setAdString(String adString) {
        this.adString = adString;
    }
}
