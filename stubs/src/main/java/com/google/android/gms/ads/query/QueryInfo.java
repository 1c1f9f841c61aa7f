/* Stand-in for Google Mobile Ads' QueryInfo (ad SDK); only the members this project calls.
 * generate() answers on the main thread with a query (the bidding signal) built from the format and the request. */
package com.google.android.gms.ads.query;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;

public class QueryInfo {
    private final String query;

    private QueryInfo(String query) {
        this.query = query;
    }

    public static void generate(Context context, AdFormat format, AdRequest request, QueryInfoGenerationCallback callback) {
        String query = "gma-query:" + format.name().toLowerCase() + ":" + context.getPackageName();
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(new QueryInfo(query)));
    }

    public String getQuery() {
        return query;
    }
}
