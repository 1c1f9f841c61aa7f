/*
 * Receives a placement request result, which may be null.
 */
package com.fyber.fairbid;

import org.jetbrains.annotations.Nullable;

public interface ResultHandler {
    void onResult(@Nullable PlacementRequestResult placementRequestResult);
}
