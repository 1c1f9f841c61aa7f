/* Stand-in for the AppLovin SDK's AppLovinAdClickListener (ad SDK); only the members this project calls. */
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
