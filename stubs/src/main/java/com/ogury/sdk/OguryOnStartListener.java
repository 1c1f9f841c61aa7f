/* Stand-in for the Ogury SDK's OguryOnStartListener (ad SDK); only the members this project calls. */
package com.ogury.sdk;

import com.ogury.core.OguryError;

public interface OguryOnStartListener {
    void onStarted();

    void onFailed(OguryError error);
}
