/* Stand-in for the Meta Audience Network SDK's BidderTokenProvider (ad SDK); only the members this project calls.
 * The token is built from the app's package name. */
package com.facebook.ads;

import android.content.Context;

public class BidderTokenProvider {
    public static String getBidderToken(Context context) {
        return "meta-bidder-token:" + context.getPackageName();
    }
}
