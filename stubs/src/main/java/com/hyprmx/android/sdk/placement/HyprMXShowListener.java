/* Stand-in for the HyprMX SDK's HyprMXShowListener (ad SDK); only the members this project calls. */
package com.hyprmx.android.sdk.placement;

import com.hyprmx.android.sdk.core.HyprMXErrors;

public interface HyprMXShowListener {
    void onAdStarted(Placement placement);

    void onAdImpression(Placement placement);

    void onAdClosed(Placement placement, boolean finished);

    void onAdDisplayError(Placement placement, HyprMXErrors error);
}
