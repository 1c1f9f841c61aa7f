/*
 * Asks an OnScreenAdTracker whether a network's instance of an ad type is showing, logs the answer
 * with a caller tag, and returns its negation.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;

public final class OnScreenChecker {

    public static final boolean isNotOnScreen(OnScreenAdTracker onScreenAdTracker, String networkName,
                                 Constants.AdType adType, String instanceId, String logTag) {
        /*
         * return false if the instance is on screen.
         */
        boolean isOnScreen = onScreenAdTracker.isInstanceOnScreen(networkName, adType, instanceId);
        Logger.debug("NetworkAdapter - (" + logTag + ") is [" + adType + " -> " + networkName + "] on screen? " + isOnScreen);
        // Inverted: a tracker answer of true (on screen) yields false.
        return !isOnScreen;
    }
}
