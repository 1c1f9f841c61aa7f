/*
 * Static helpers shared across the SDK (class probing, JSON, ids, locale, signatures) and the
 * instance checks that take a context, plus ClockHelper, the one clock the components read.
 */
package com.fyber.fairbid.internal;

import com.fyber.fairbid.TriState;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.fyber.fairbid.ReflectionUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Instance methods near the end wrap the static helpers, so a component that is handed a Utils
 * object can call them through that object.
 */
public class Utils {

    /**
     * An instance method rather than a static call, so components receive the clock as a
     * dependency. It reads wall-clock time, which moves when the device time is changed.
     */
    public static class ClockHelper {
        public long getCurrentTimeMillis() {
            return System.currentTimeMillis();
        }
    }

    public static boolean classExists(String className) {
        try {
            // forName also runs the class's static initializer. A class that is present but fails
            // to link or initialize raises a LinkageError and counts as absent.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * Reads a static field by reflection, so that a constant of an SDK is read from the SDK on the
     * device rather than inlined at compile time; the default when it can't be read.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getValueWithoutInlining(String className, String fieldName, T defaultValue) {
        // A field that holds null gives the default, just as a missing field does. The cast is
        // unchecked, so a field of another type throws ClassCastException only where the caller
        // uses the result.
        Object value = ReflectionUtils.INSTANCE.getStaticFieldValue(className, fieldName);
        return value == null ? defaultValue : (T) value;
    }

    /**
     * A placement id as a positive number, or -1 when it is not one.
     */
    public static int parseId(String id) {
        try {
            // Surrounding spaces are trimmed. " 42 " gives 42, while "0", "-5" and "3000000000"
            // (which overflows int) all give -1.
            int parsed = Integer.parseInt(id.trim());
            return parsed > 0 ? parsed : -1;
        } catch (NumberFormatException | NullPointerException e) {
            // A null id fails at trim() with a NullPointerException, which is also mapped to -1.
            return -1;
        }
    }

    public static JSONObject getJSONEntryOrEmpty(JSONObject json, String key) {
        // optJSONObject is also null when the key holds a non-object value. That case, a missing
        // key and a null json all yield a new empty object, which is not attached to json.
        JSONObject entry = json == null ? null : json.optJSONObject(key);
        return entry == null ? new JSONObject() : entry;
    }

    public static Map<String, String> createMapFromJsonObject(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns non-string values into text: 5 becomes "5", and a nested object
                // becomes its JSON text. Key order is not kept, because the result is a HashMap.
                map.put(key, json.optString(key));
            }
        }
        return map;
    }

    public static Map<String, String> getMapFromJsonString(String jsonString) {
        try {
            // Text that fails to parse gives an empty map, never an exception.
            return createMapFromJsonObject(new JSONObject(jsonString));
        } catch (JSONException | NullPointerException e) {
            return new HashMap<>();
        }
    }

    public static String safeJsonPrettyPrint(JSONObject json) {
        try {
            // Indents by two spaces. If that fails, it falls back to the compact form.
            return json == null ? "null" : json.toString(2);
        } catch (JSONException e) {
            return json.toString();
        }
    }

    public static String getMapAsUrlParams(Map<String, ?> params) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            // Keys and values are appended through toString with no encoding. For example, {a=1,
            // b=x y} gives "a=1&b=x y", and a null value gives "null". An empty map gives "".
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return builder.toString();
    }

    public static String generateDigestForString(String value, String algorithm) {
        try {
            // The digest is taken over the UTF-8 bytes of the value. A null value throws here.
            byte[] digest = MessageDigest.getInstance(algorithm).digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x prints a negative byte as its unsigned value (-1 becomes "ff"), so each
                // byte is two lowercase hex digits and SHA-256 yields 64 characters.
                hex.append(String.format(Locale.ENGLISH, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name gives an empty string rather than an exception.
            return "";
        }
    }

    public static String generateSignature(String signatureInfo) {
        // SHA-256 must be supported by every Java platform, so the empty result above is not
        // reached here.
        return generateDigestForString(signatureInfo, "SHA-256");
    }

    /**
     * UNDEFINED when the version is not known (null, or not starting with a digit, such as "?").
     */
    public TriState isSemVersionEqualOrGreaterThan(String version, String minimum) {
        // Only version is checked here. minimum must be non-null.
        if (version == null || version.isEmpty() || !Character.isDigit(version.charAt(0))) {
            return TriState.UNDEFINED;
        }
        // Dots and hyphens both split, so "1.2.3-beta" becomes 1, 2, 3, beta, and beta counts as
        // 0.
        String[] actual = version.split("[.\\-]");
        String[] wanted = minimum.split("[.\\-]");
        // Only as many parts as minimum has are compared. Missing version parts count as 0, and
        // extra ones are ignored. For example, "2.1" against "2.1.0" gives TRUE, and "2.0.9"
        // against "2.1" stops at 0 < 1 and gives FALSE.
        for (int i = 0; i < wanted.length; i++) {
            int a = i < actual.length ? toInt(actual[i]) : 0;
            int w = toInt(wanted[i]);
            if (a != w) {
                return a > w ? TriState.TRUE : TriState.FALSE;
            }
        }
        // All compared parts are equal, so the version meets the minimum.
        return TriState.TRUE;
    }

    private static int toInt(String part) {
        try {
            return Integer.parseInt(part);
        } catch (NumberFormatException e) {
            // A part such as "3rc1" or "" counts as 0.
            return 0;
        }
    }

    public static boolean activityExistsInPackage(Context context, Class<? extends Activity> activity) {
        return activityExistsInPackage(context, activity.getName());
    }

    public static boolean activityExistsInPackage(Context context, String activityName) {
        try {
            // The name is resolved within the context's own package. An activity not declared in
            // the manifest raises NameNotFoundException.
            context.getPackageManager().getActivityInfo(new ComponentName(context, activityName), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String getGradleVersion() {
        // Null when the field is missing.
        return (String) ReflectionUtils.INSTANCE.getStaticFieldValue("com.fyber.fairbid.InjectionStatus", "gradleVersion");
    }

    public static String getCountryIso(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = manager == null ? null : manager.getNetworkCountryIso();
        // The network country comes first. Without a telephony service or a network country, the
        // default locale's country is used, which may be empty.
        return country == null || country.isEmpty() ? Locale.getDefault().getCountry() : country;
    }

    public static String getAppName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public static Locale getLocale(Context context) {
        // Configuration.getLocales needs API 24. Index 0 is the user's first preferred locale.
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    public String getAppNameInstance(Context context) {
        return getAppName(context);
    }

    public Locale getLocaleInstance(Context context) {
        return getLocale(context);
    }

    public boolean isRunningOnAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public boolean isEmulator() {
        // These are fingerprint and model heuristics. The last test matches Robolectric test runs.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || "robolectric".equals(Build.FINGERPRINT);
    }

    public boolean packageHasPermissions(Context context, List<String> permissions) {
        for (String permission : permissions) {
            // The first permission that is not granted ends the check. An empty list gives true.
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public boolean _classExists(String className) {
        return classExists(className);
    }

    public <T> T _getValueWithoutInlining(String className, String fieldName, T defaultValue) {
        return getValueWithoutInlining(className, fieldName, defaultValue);
    }
}
