/* Stand-in for the offer-wall SDK's OfferWallRequester (the maker's offer-wall SDK); only the members this project calls.
 * request() answers on the main thread: an error without an activity or before start, otherwise an Intent that opens
 * the OfferWallActivity stand-in, carrying a new request id, the ad format and the request's parameters. */
package com.fyber.requesters;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.ads.ofw.OfferWallActivity;
import com.fyber.fairbid.SdkCredentials;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class OfferWallRequester {
    private final RequestCallback callback;
    private final HashMap<String, String> parameters = new HashMap<>();
    private String placementId;
    private boolean closeOnRedirect;

    private OfferWallRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static OfferWallRequester create(RequestCallback callback) {
        return new OfferWallRequester(callback);
    }

    public OfferWallRequester withPlacementId(String placementId) {
        this.placementId = placementId;
        return this;
    }

    public OfferWallRequester closeOnRedirect(boolean closeOnRedirect) {
        this.closeOnRedirect = closeOnRedirect;
        return this;
    }

    public OfferWallRequester addParameters(Map<String, String> parameters) {
        if (parameters != null) {
            this.parameters.putAll(parameters);
        }
        return this;
    }

    public OfferWallRequester addParameter(String key, String value) {
        parameters.put(key, value);
        return this;
    }

    public void request(Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity == null) {
                callback.onRequestError(RequestError.NULL_CONTEXT_REFERENCE);
            } else if (Fyber.getConfigs().getSdkCredentials() == SdkCredentials.EMPTY) {
                callback.onRequestError(RequestError.SDK_NOT_STARTED);
            } else {
                Intent intent = new Intent(activity, OfferWallActivity.class);
                intent.putExtra("EXTRA_REQUEST_ID", UUID.randomUUID().toString());
                intent.putExtra("EXTRA_AD_FORMAT", AdFormat.OFFER_WALL);
                intent.putExtra("EXTRA_PLACEMENT_ID", placementId);
                intent.putExtra("EXTRA_SHOULD_CLOSE_ON_REDIRECT", closeOnRedirect);
                intent.putExtra("EXTRA_PARAMETERS", parameters);
                callback.onAdAvailable(intent);
            }
        });
    }
}
