/* Stand-in for the Ogury SDK's (older API) OguryAdListener (ad SDK); only the members this project calls. */
package com.ogury.ed;

import com.ogury.core.OguryError;

public interface OguryAdListener {
    void onAdLoaded();

    void onAdDisplayed();

    void onAdClicked();

    void onAdClosed();

    void onAdError(OguryError error);
}
