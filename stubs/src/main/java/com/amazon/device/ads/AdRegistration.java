/* Stand-in for the Amazon Publisher Services SDK's AdRegistration (ad SDK); only the members this project calls,
 * including the private instance and testMode field the project reaches by reflection. */
package com.amazon.device.ads;

public class AdRegistration {
    private static AdRegistration adRegistrationInstance;
    private static boolean loggingEnabled;

    private boolean testMode;

    private AdRegistration() {
    }

    private static synchronized AdRegistration instance() {
        if (adRegistrationInstance == null) {
            adRegistrationInstance = new AdRegistration();
        }
        return adRegistrationInstance;
    }

    public static void enableLogging(boolean enable) {
        loggingEnabled = enable;
    }

    public static String getVersion() {
        return "aps-android-9.6.0";
    }

    public static boolean isTestMode() {
        return instance().testMode;
    }

    public static void enableTesting(boolean enable) {
        instance().testMode = enable;
    }
}
