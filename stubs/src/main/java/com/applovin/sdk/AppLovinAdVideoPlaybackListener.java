/* Stand-in for the AppLovin SDK's AppLovinAdVideoPlaybackListener (ad SDK); only the members this project calls. */
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener {
    void videoPlaybackBegan(AppLovinAd ad);

    void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched);
}
