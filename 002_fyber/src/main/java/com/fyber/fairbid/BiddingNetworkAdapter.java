/*
 * Abstract base for network adapters that take part in bidding. It forwards its fifteen
 * collaborators unchanged to NetworkAdapter and adds two per-placement price queries that each
 * subclass must answer. Callers ask for a floor or a price by ad type and placement ID, and either
 * answer may be null.
 */
package com.fyber.fairbid;

import android.content.Context;

import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker;
import com.fyber.fairbid.internal.ActivityProvider;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.internal.user.IUser;
import com.fyber.fairbid.internal.utils.DeviceUtils;
import com.fyber.fairbid.internal.utils.ScreenUtils;
import com.fyber.fairbid.mediation.LocationProvider;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.analytics.IAdImageReporter;
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler;
import com.fyber.fairbid.sdk.placements.IPlacementsHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BiddingNetworkAdapter extends NetworkAdapter {
    /**
     * Takes every dependency the base adapter needs, in the same order as the parent constructor,
     * so adding a dependency means changing both signatures and the array below.
     */
    public BiddingNetworkAdapter(@NotNull Context context, @NotNull ActivityProvider activityProvider, @NotNull Utils.ClockHelper clockHelper, @NotNull FetchResult.Factory fetchResultFactory, @NotNull IAdImageReporter adImageReporter, @NotNull ScreenUtils screenUtils, @NotNull ScheduledExecutorService executorService, @NotNull ExecutorService uiThreadExecutorService, @NotNull LocationProvider locationProvider, @NotNull Utils genericUtils, @NotNull DeviceUtils deviceUtils, @NotNull FairBidListenerHandler fairBidListenerHandler, @NotNull IPlacementsHandler placementsHandler, @NotNull OnScreenAdTracker onScreenAdTracker, @NotNull IUser user) {
        super(context, activityProvider, clockHelper, fetchResultFactory, adImageReporter, screenUtils, executorService, uiThreadExecutorService, locationProvider, genericUtils, deviceUtils, fairBidListenerHandler, placementsHandler, onScreenAdTracker, user);
        // Runs after super(), since Java requires the parent call first; the array alternates each
        // value with its parameter name, for example context then "context", so each value sits
        // right before its label.
        DependencyChecks.requireNonNullDependencies(new Object[]{context, "context", activityProvider, "activityProvider", clockHelper, "clockHelper", fetchResultFactory, "fetchResultFactory", adImageReporter, "adImageReporter", screenUtils, "screenUtils", executorService, "executorService", uiThreadExecutorService, "uiThreadExecutorService", locationProvider, "locationProvider", genericUtils, "genericUtils", deviceUtils, "deviceUtils", fairBidListenerHandler, "fairBidListenerHandler", placementsHandler, "placementsHandler", onScreenAdTracker, "onScreenAdTracker", user, "user"});
    }

    /**
     * Returns the floor for this ad type and placement; null is an allowed answer.
     */
    @Nullable
    public abstract Double getBidFloor(@NotNull Constants.AdType adType, @NotNull String placementId);

    /**
     * Returns the bid price for this ad type and placement; null is allowed, so callers must
     * handle a missing price.
     */
    @Nullable
    public abstract Double getBidPrice(@NotNull Constants.AdType adType, @NotNull String placementId);
}
