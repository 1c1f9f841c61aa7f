/* Stand-in for the AppLovin SDK's AppLovinSdkConfiguration (ad SDK); only the members this project calls. */
package com.applovin.sdk;

public interface AppLovinSdkConfiguration {
}
