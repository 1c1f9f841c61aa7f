/* Stand-in for the AppLovin SDK's AppLovinAdRewardListener (ad SDK); only the members this project calls. */
package com.applovin.sdk;

import java.util.Map;

public interface AppLovinAdRewardListener {
    void userRewardVerified(AppLovinAd ad, Map<String, String> response);

    void userRewardRejected(AppLovinAd ad, Map<String, String> response);

    void validationRequestFailed(AppLovinAd ad, int errorCode);

    void userOverQuota(AppLovinAd ad, Map<String, String> response);
}
