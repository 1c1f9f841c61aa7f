/* Stand-in for the offer-wall SDK's RequestCallback (the maker's offer-wall SDK); only the members this project calls. */
package com.fyber.requesters;

import android.content.Intent;

import com.fyber.ads.AdFormat;

public interface RequestCallback {
    void onRequestError(RequestError error);

    void onAdAvailable(Intent intent);

    void onAdNotAvailable(AdFormat adFormat);
}
