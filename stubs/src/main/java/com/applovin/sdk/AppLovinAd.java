/* Stand-in for the AppLovin SDK's AppLovinAd (ad SDK); only the members this project calls. */
package com.applovin.sdk;

public interface AppLovinAd {
}
