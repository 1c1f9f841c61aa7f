/* Stand-in for the Ogury SDK's Ogury entry point (ad SDK); only the members this project calls.
 * start reports success on the main thread; the child privacy value it is given is kept. */
package com.ogury.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Ogury {
    private static volatile int childPrivacy;

    public static void applyChildPrivacy(int value) {
        childPrivacy = value;
    }

    /** Stand-in only: the child privacy value last applied (0 when none was). */
    public static int childPrivacy() {
        return childPrivacy;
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
