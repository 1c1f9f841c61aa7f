/* Stand-in for the offer-wall SDK's VirtualCurrencyRequester (the maker's offer-wall SDK); only the members this project calls.
 * request() answers on the main thread: an error without an activity, before start or without a security token;
 * otherwise a success that reports no new coins (and no transaction) for the requested currency, the default one
 * when none is named. */
package com.fyber.requesters;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fyber.Fyber;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.fairbid.SdkCredentials;

public class VirtualCurrencyRequester {
    private final VirtualCurrencyCallback callback;
    private String currencyId;
    private boolean notifyUserOnReward = true;

    private VirtualCurrencyRequester(VirtualCurrencyCallback callback) {
        this.callback = callback;
    }

    public static VirtualCurrencyRequester create(VirtualCurrencyCallback callback) {
        return new VirtualCurrencyRequester(callback);
    }

    public VirtualCurrencyRequester forCurrencyId(String currencyId) {
        this.currencyId = currencyId;
        return this;
    }

    public VirtualCurrencyRequester notifyUserOnReward(boolean notifyUserOnReward) {
        this.notifyUserOnReward = notifyUserOnReward;
        return this;
    }

    public void request(Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> {
            SdkCredentials credentials = Fyber.getConfigs().getSdkCredentials();
            if (activity == null) {
                callback.onRequestError(RequestError.NULL_CONTEXT_REFERENCE);
            } else if (credentials == SdkCredentials.EMPTY) {
                callback.onRequestError(RequestError.SDK_NOT_STARTED);
            } else if (credentials.securityToken == null || credentials.securityToken.isEmpty()) {
                callback.onRequestError(RequestError.SECURITY_TOKEN_NOT_PROVIDED);
            } else {
                boolean isDefault = currencyId == null || currencyId.isEmpty();
                String id = isDefault ? "default" : currencyId;
                callback.onSuccess(new VirtualCurrencyResponse(0.0, "", id, id, isDefault));
            }
        });
    }
}
