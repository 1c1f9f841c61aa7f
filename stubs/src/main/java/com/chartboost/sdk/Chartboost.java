/* Stand-in for the Chartboost SDK's Chartboost entry point (ad SDK); only the members this project calls.
 * startWithAppId reports success (a null StartError) on the main thread. */
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.callbacks.StartCallback;
import com.chartboost.sdk.privacy.model.DataUseConsent;

import java.util.HashMap;
import java.util.Map;

public final class Chartboost {
    private static final Map<String, DataUseConsent> consents = new HashMap<>();
    private static LoggingLevel loggingLevel = LoggingLevel.NONE;

    private Chartboost() {
    }

    public static String getSDKVersion() {
        return "9.8.2";
    }

    /**
     * The app id and signature are never checked, and start always succeeds; the SDK reports a
     * StartError when start fails.
     */
    public static void startWithAppId(Context context, String appId, String appSignature, StartCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onStartCompleted(null));
    }

    public static synchronized void addDataUseConsent(Context context, DataUseConsent consent) {
        consents.put(consent.getPrivacyStandard(), consent);
    }

    public static synchronized DataUseConsent getDataUseConsent(Context context, String privacyStandard) {
        return consents.get(privacyStandard);
    }

    public static synchronized void clearDataUseConsent(Context context, String privacyStandard) {
        consents.remove(privacyStandard);
    }

    public static void setLoggingLevel(LoggingLevel level) {
        loggingLevel = level;
    }
}
