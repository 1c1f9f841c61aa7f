/* Stand-in for the myTarget SDK's MyTargetManager (ad SDK); only the members this project calls.
 * The bidder token is built from the app's package name. */
package com.my.target.common;

import android.content.Context;

public final class MyTargetManager {
    private static boolean debugMode;
    private static MyTargetConfig sdkConfig = new MyTargetConfig.Builder().build();

    private MyTargetManager() {
    }

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    public static MyTargetConfig getSdkConfig() {
        return sdkConfig;
    }

    public static void setSdkConfig(MyTargetConfig config) {
        sdkConfig = config;
    }

    public static String getBidderToken(Context context) {
        return "mytarget-bidder-token:" + context.getPackageName();
    }
}
