/* Stand-in for the ironSource SDK's IronSourceUtils (ad SDK); only the members this project calls. */
package com.ironsource.mediationsdk.utils;

public class IronSourceUtils {
    public static String getSDKVersion() {
        return "9.1.0";
    }
}
