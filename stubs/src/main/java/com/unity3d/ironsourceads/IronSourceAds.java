/* Stand-in for the ironSource SDK's IronSourceAds entry point (ad SDK); only the members this project calls.
 * init reports success on the main thread. The metadata and consent it is given are kept, and read back by
 * getMetaData and getConsent (the host's checks). */
package com.unity3d.ironsourceads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class IronSourceAds {
    public enum AdFormat {
        BANNER, INTERSTITIAL, REWARDED
    }

    private static final Map<String, String> metaData = new HashMap<>();
    private static Boolean consent;

    public static synchronized void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static synchronized String getMetaData(String key) {
        return metaData.get(key);
    }

    public static void setConsent(boolean value) {
        consent = value;
    }

    public static Boolean getConsent() {
        return consent;
    }

    public static void init(Context context, InitRequest request, InitListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitSuccess);
    }
}
