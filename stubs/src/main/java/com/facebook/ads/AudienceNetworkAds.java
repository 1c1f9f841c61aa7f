/* Stand-in for the Meta Audience Network SDK's AudienceNetworkAds (ad SDK); only the members this project calls. */
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    private static boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
    }
}
