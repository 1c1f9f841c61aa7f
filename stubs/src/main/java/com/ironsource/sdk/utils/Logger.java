/* Stand-in for the ironSource SDK's Logger (ad SDK); only the members this project calls. */
package com.ironsource.sdk.utils;

public class Logger {
    private static int loggingLevel;

    public static void enableLogging(int level) {
        loggingLevel = level;
    }
}
