/* Stand-in for the Ogury SDK's (older API) OguryAdImpressionListener (ad SDK); only the members this project calls. */
package com.ogury.ed;

public interface OguryAdImpressionListener {
    void onAdImpression();
}
