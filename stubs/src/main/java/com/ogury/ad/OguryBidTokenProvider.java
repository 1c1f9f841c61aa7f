/* Stand-in for the Ogury SDK's OguryBidTokenProvider (ad SDK); only the members this project calls.
 * The token is built from the app's package name and handed back on the calling thread. */
package com.ogury.ad;

import android.content.Context;

public class OguryBidTokenProvider {
    public static void getBidToken(Context context, OguryBidTokenListener listener) {
        listener.onBidTokenGenerated("ogury-bid-token:" + context.getPackageName());
    }
}
