/* Stand-in for the Pangle SDK's PAGRewardedRequest (ad SDK); only the members this project calls. */
package com.bytedance.sdk.openadsdk.api.reward;

public class PAGRewardedRequest {
    private String adString;

    public String getAdString() {
        return adString;
    }

    public void setAdString(String adString) {
        this.adString = adString;
    }
}
