/* Stand-in for the Chartboost SDK's StartCallback (ad SDK); only the members this project calls. */
package com.chartboost.sdk.callbacks;

import com.chartboost.sdk.events.StartError;

public interface StartCallback {
    void onStartCompleted(StartError startError);
}
