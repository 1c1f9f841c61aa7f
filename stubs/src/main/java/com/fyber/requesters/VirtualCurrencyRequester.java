/* Stand-in for the offer-wall SDK's VirtualCurrencyRequester (the maker's offer-wall SDK); only the members this project calls.
 * request() answers on the main thread: an error without an activity, before start or without a security token;
 * for a currency it does not know, a server error; otherwise a success with what the user earned in that currency
 * (the default one, coins, when none is named) since the last request for it, and the latest transaction. Each offer
 * completed on the offer wall earns 10 coins and 1 gem. */
package com.fyber.requesters;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fyber.Fyber;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.fairbid.SdkCredentials;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class VirtualCurrencyRequester {
    private static final Map<String, Double> EARNED_PER_OFFER = new LinkedHashMap<>();
    private static final Map<String, Double> unreported = new HashMap<>();
    private static int transactions;

    static {
        EARNED_PER_OFFER.put("coins", 10.0);
        EARNED_PER_OFFER.put("gems", 1.0);
    }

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

    /** Called by the offer wall when the user completes an offer. */
    public static synchronized void offerCompleted() {
        transactions++;
        EARNED_PER_OFFER.forEach((currency, amount) -> unreported.merge(currency, amount, Double::sum));
    }

    private static synchronized Double takeEarned(String currency) {
        Double earned = unreported.remove(currency);
        return earned == null ? 0.0 : earned;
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
                String id = isDefault ? "coins" : currencyId;
                if (!EARNED_PER_OFFER.containsKey(id)) {
                    callback.onError(new VirtualCurrencyErrorResponse(VirtualCurrencyErrorResponse.ErrorType.SERVER_ERROR,
                            "Unknown currency id: " + id));
                } else {
                    double earned = takeEarned(id);
                    callback.onSuccess(new VirtualCurrencyResponse(earned, transactions == 0 ? "" : "tx-" + transactions,
                            id, id, isDefault || id.equals("coins")));
                }
            }
        });
    }
}
