/* Stand-in for the offer-wall SDK's FyberLogger (the maker's offer-wall SDK); only the members this project calls.
 * Writes to logcat when logging is enabled and the message's level reaches the set level. */
package com.fyber.utils;

import android.util.Log;

public class FyberLogger {
    public enum Level {
        VERBOSE, DEBUG, INFO, WARNING, ERROR
    }

    private static volatile boolean enabled;
    private static volatile Level level = Level.VERBOSE;

    public static void enableLogging(boolean enable) {
        enabled = enable;
    }

    public static void setLoggingLevel(Level newLevel) {
        level = newLevel;
    }

    private static boolean logs(Level messageLevel) {
        return enabled && messageLevel.ordinal() >= level.ordinal();
    }

    public static void v(String tag, String message) {
        if (logs(Level.VERBOSE)) {
            Log.v(tag, message);
        }
    }

    public static void d(String tag, String message) {
        if (logs(Level.DEBUG)) {
            Log.d(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (logs(Level.WARNING)) {
            Log.w(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (logs(Level.ERROR)) {
            Log.e(tag, message);
        }
    }
}
