/* Stand-in for the InMobi SDK's InMobiSdk (ad SDK); only the members this project calls.
 * init reports success (a null Error) on the main thread; the token is built from the account id given at init.
 * The consent and the age restriction it is given are kept, and read back by their getters (the host's checks). */
package com.inmobi.sdk;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class InMobiSdk {
    public static final String IM_GDPR_CONSENT_AVAILABLE = "gdpr_consent_available";

    public enum LogLevel {
        NONE, DEBUG
    }

    public enum Gender {
        MALE, FEMALE
    }

    private static volatile String accountId;
    private static JSONObject gdprConsent;
    private static LogLevel logLevel = LogLevel.NONE;
    private static Integer age;
    private static String postalCode;
    private static Gender gender;
    private static boolean ageRestricted;
    private static Location location;

    public static String getVersion() {
        return "11.1.0";
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public static void init(Context context, String account, JSONObject consent, SdkInitializationListener listener) {
        accountId = account;
        gdprConsent = consent;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onInitializationComplete(null);
            }
        });
    }

    public static String getToken() {
        String account = accountId;
        return account == null ? null : "inmobi-token:" + account;
    }

    public static void updateGDPRConsent(JSONObject consent) {
        gdprConsent = consent;
    }

    public static JSONObject getGdprConsent() {
        return gdprConsent;
    }

    public static void setAge(int value) {
        age = value;
    }

    public static void setPostalCode(String value) {
        postalCode = value;
    }

    public static void setGender(Gender value) {
        gender = value;
    }

    public static void setIsAgeRestricted(boolean value) {
        ageRestricted = value;
    }

    public static boolean isAgeRestricted() {
        return ageRestricted;
    }

    public static void setLocation(Location value) {
        location = value;
    }
}
