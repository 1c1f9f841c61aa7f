/* Stand-in for the offer-wall SDK's VirtualCurrencyCallback (the maker's offer-wall SDK); only the members this project calls. */
package com.fyber.requesters;

import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;

public interface VirtualCurrencyCallback {
    void onRequestError(RequestError error);

    void onError(VirtualCurrencyErrorResponse response);

    void onSuccess(VirtualCurrencyResponse response);
}
