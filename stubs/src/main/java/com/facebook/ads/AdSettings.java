/* Stand-in for the Meta Audience Network SDK's AdSettings (ad SDK); only the members this project calls.
 * Test mode is on while a test device is registered. */
package com.facebook.ads;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdSettings {
    private static final Set<String> testDevices = new LinkedHashSet<>();
    private static String[] dataProcessingOptions = new String[0];
    private static int dataProcessingCountry;
    private static int dataProcessingState;

    public static synchronized boolean isTestMode(Context context) {
        return !testDevices.isEmpty();
    }

    public static synchronized void addTestDevice(String deviceIdHash) {
        if (deviceIdHash != null) {
            testDevices.add(deviceIdHash);
        }
    }

    public static synchronized void clearTestDevices() {
        testDevices.clear();
    }

    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    /** The options last set. */
    public static String[] getDataProcessingOptions() {
        return dataProcessingOptions;
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options;
        dataProcessingCountry = country;
        dataProcessingState = state;
    }
}
