/* Stand-in for the Quago SDK's Quago entry point (device-signal service SDK); only the members this project calls.
 * Keeps the tracking state in memory. */
package com.quago.mobile.sdk;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class Quago {
    private static QuagoSettings settings;
    private static String trackingId;
    private static final Map<String, String> keyValues = new HashMap<>();

    public static synchronized void initialize(Activity activity, QuagoSettings quagoSettings) {
        settings = quagoSettings;
    }

    public static synchronized void beginTracking(String userId) {
        trackingId = userId;
    }

    public static synchronized void endTracking() {
        trackingId = null;
        keyValues.clear();
    }

    public static synchronized void setKeyValues(String key, String value) {
        keyValues.put(key, value);
    }
}
