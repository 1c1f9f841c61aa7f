/* Stand-in for the BidMachine SDK's BidMachine entry point (ad SDK); only the members this project calls.
 * initialize reports completion on the main thread. */
package io.bidmachine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BidMachine {
    public static final String VERSION = "2.4.2";

    private static boolean loggingEnabled;
    private static boolean testMode;
    private static Boolean consent;
    private static String consentString;
    private static String usPrivacyString;

    public static void initialize(Context context, String sourceId, InitializationCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onInitialized();
            }
        });
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static void setConsentConfig(boolean hasConsent, String consentValue) {
        consent = hasConsent;
        consentString = consentValue;
    }

    public static void setUSPrivacyString(String value) {
        usPrivacyString = value;
    }

    public static void setTestMode(boolean enabled) {
        testMode = enabled;
    }
}
