/* Stand-in for the Ogury SDK's OguryBidTokenListener (ad SDK); only the members this project calls. */
package com.ogury.ad;

import com.ogury.core.OguryError;

public interface OguryBidTokenListener {
    void onBidTokenGenerated(String bidToken);

    void onBidTokenGenerationFailed(OguryError error);
}
