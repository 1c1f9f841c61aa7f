/* Stand-in for the Ogury SDK's Ogury entry point (ad SDK); only the members this project calls.
 * start reports success on the main thread. */
package com.ogury.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Ogury {
    private static int childPrivacy;

    public static void applyChildPrivacy(int value) {
        childPrivacy = value;
    }

    public static void start(Context context, String assetKey, OguryOnStartListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onStarted();
            }
        });
    }

    public static String getSdkVersion() {
        return "6.0.1";
    }
}
