/* Stand-in for the Pangle SDK's PAGSdk (ad SDK); only the members this project calls.
 * init reports success on the main thread; bidding tokens are built from the request's slot id and size and are
 * handed back on the calling thread. */
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.api.bidding.PAGBiddingRequest;

public class PAGSdk {
    public interface PAGInitCallback {
        void success();

        void fail(int code, String message);
    }

    private static volatile boolean initialized;
    private static volatile Context initContext;

    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        initContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            if (callback != null) {
                callback.success();
            }
        });
    }

    /** Stand-in only: the context init was given, which the ads' views are built with. */
    public static Context initContext() {
        return initContext;
    }

    public static String getSDKVersion() {
        return "7.9.0.9";
    }

    public static void getBiddingToken(Context context, PAGBiddingRequest request, PAGBidCallback callback) {
        callback.onBiddingTokenCollected("pangle-bid-token:" + request.describe());
    }
}
