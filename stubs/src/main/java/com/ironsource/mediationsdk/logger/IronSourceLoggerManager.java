/* Stand-in for the ironSource SDK's IronSourceLoggerManager (ad SDK); only the members this project calls. */
package com.ironsource.mediationsdk.logger;

import java.util.HashMap;
import java.util.Map;

public class IronSourceLoggerManager {
    private static final IronSourceLoggerManager INSTANCE = new IronSourceLoggerManager();

    private final Map<String, Integer> debugLevels = new HashMap<>();

    public static IronSourceLoggerManager getLogger() {
        return INSTANCE;
    }

    public synchronized void setLoggerDebugLevel(String loggerName, int level) {
        debugLevels.put(loggerName, level);
    }
}
