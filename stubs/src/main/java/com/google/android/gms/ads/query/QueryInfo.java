/* Stand-in for Google Mobile Ads' QueryInfo (ad SDK); only the members this project calls.
 * generate() answers on the calling thread (callers wait for it) with a query, the bidding signal, built from the
 * format, the app and the request's AdMob extras. */
package com.google.android.gms.ads.query;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;

import java.util.TreeSet;

public class QueryInfo {
    private final String query;

    private QueryInfo(String query) {
        this.query = query;
    }

    public static void generate(Context context, AdFormat format, AdRequest request, QueryInfoGenerationCallback callback) {
        StringBuilder query = new StringBuilder("gma-query:" + format.name().toLowerCase() + ":" + context.getPackageName());
        Bundle extras = request.getNetworkExtrasBundle(AdMobAdapter.class);
        if (extras != null) {
            for (String key : new TreeSet<>(extras.keySet())) {
                query.append(':').append(key).append('=').append(extras.get(key));
            }
        }
        callback.onSuccess(new QueryInfo(query.toString()));
    }

    public String getQuery() {
        return query;
    }
}
