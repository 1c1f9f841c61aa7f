/* Stand-in for the ironSource SDK's InitListener (ad SDK); only the members this project calls. */
package com.unity3d.ironsourceads;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface InitListener {
    void onInitSuccess();

    void onInitFailed(IronSourceError error);
}
