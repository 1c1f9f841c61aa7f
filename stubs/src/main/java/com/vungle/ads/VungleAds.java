/* Stand-in for the Liftoff Monetize (Vungle) SDK's VungleAds entry point (ad SDK); only the members this project calls.
 * init reports success on the main thread; the bidding token is built from the app id given at init and handed
 * back on the calling thread. */
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VungleAds {
    private static volatile String appId;
    private static String integrationName;
    private static String integrationVersion;

    public static String getSdkVersion() {
        return "7.6.0";
    }

    public static void setIntegrationName(String name, String version) {
        integrationName = name;
        integrationVersion = version;
    }

    public static void init(Context context, String id, InitializationListener listener) {
        appId = id;
        new Handler(Looper.getMainLooper()).post(listener::onSuccess);
    }

    public static void getBiddingToken(Context context, BidTokenCallback callback) {
        String id = appId;
        if (id == null) {
            callback.onBidTokenError("The SDK is not initialized");
        } else {
            callback.onBidTokenCollected("vungle-bid-token:" + id);
        }
    }
}
