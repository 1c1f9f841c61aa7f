/* Stand-in for the Pangle SDK's PAGInterstitialRequest (ad SDK); only the members this project calls. */
package com.bytedance.sdk.openadsdk.api.interstitial;

public class PAGInterstitialRequest {
    private String adString;

    public void setAdString(String adString) {
        this.adString = adString;
    }
}
