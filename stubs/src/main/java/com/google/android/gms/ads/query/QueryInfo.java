/* Stand-in for Google Mobile Ads' QueryInfo (ad SDK); only the members this project calls.
 * generate() answers on the calling thread (callers wait for it) with a query, the bidding signal, built from the
 * format and the app. */
package com.google.android.gms.ads.query;

import android.content.Context;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;

public class QueryInfo {
    private final String query;

    private QueryInfo(String query) {
        this.query = query;
    }

    public static void generate(Context context, AdFormat format, AdRequest request, QueryInfoGenerationCallback callback) {
        String query = "gma-query:" + format.name().toLowerCase() + ":" + context.getPackageName();
        callback.onSuccess(new QueryInfo(query));
    }

    public String getQuery() {
        return query;
    }
}
