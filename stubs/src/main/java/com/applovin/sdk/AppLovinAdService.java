/* Stand-in for the AppLovin SDK's AppLovinAdService (ad SDK); only the members this project calls.
 * loadNextAdForZoneId answers on the main thread: an ad unless the zone id contains "nofill" (then error 204, no fill). */
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {
    AppLovinAdService() {
    }

    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (zoneId != null && zoneId.contains("nofill")) {
                listener.failedToReceiveAd(204);
            } else {
                listener.adReceived(new AppLovinAd() {
                });
            }
        });
    }
}
