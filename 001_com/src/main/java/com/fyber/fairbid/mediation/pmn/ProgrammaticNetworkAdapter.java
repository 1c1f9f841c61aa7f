/*
 * An adapter that takes part in programmatic mediation: it supplies the bidding session info
 * (token) for a network model, says which ad types and instances it bids for, whether it may
 * request a token while its own ad is on screen, and how its test mode maps instance ids.
 * Callers read its getters as properties; adapters implement them as functions.
 */
package com.fyber.fairbid.mediation.pmn;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.abstr.FetchConstraintsWhileOnScreen;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.EnumSet;

import kotlin.Pair;

public interface ProgrammaticNetworkAdapter {

    /** The bidding session info for the model, or null when none can be given. */
    @Nullable
    ProgrammaticSessionInfo getProgrammaticSessionInfo(@NonNull NetworkModel networkModel, @NonNull MediationRequest mediationRequest);

    /** The string resource naming what the network calls an instance. */
    int getInstanceNameResource();

    /** The adapter's start outcome, bound to its start timeout while the start is pending. */
    @NonNull
    SettableFuture<Boolean> getTimeoutConstrainedAdapterStartedFuture();

    /** The ad types this adapter bids for. */
    @NonNull
    EnumSet<Constants.AdType> getAllProgrammaticAdTypeCapabilities();

    /** The test mode state: a note on what it applies to, and whether it is on; null without test mode. */
    @Nullable
    Pair<String, Boolean> getTestModeInfo();

    /** True when getProgrammaticSessionInfo waits for an asynchronous token. */
    default boolean isBiddingRetrievalProcessAsync() {
        return false;
    }

    /** The instance id to bid with while test mode is on, or null to keep the configured one. */
    @Nullable
    default String provideTestModePmnInstanceId(@NonNull Constants.AdType adType, @NonNull String instanceId) {
        return null;
    }

    /** Whether the adapter bids for this instance and request: it must bid for the request's ad type. */
    default boolean supportsProgrammatic(@NonNull String instanceId, @NonNull MediationRequest mediationRequest) {
        return getAllProgrammaticAdTypeCapabilities().contains(mediationRequest.getAdType());
    }

    /** True when one adapter instance may hold programmatic loads for several placements at once. */
    default boolean getSupportsMultiplePmnLoadsPerPlacement() {
        return false;
    }

    /** Whether a token may be requested while an ad of this adapter is on screen. */
    @NonNull
    default FetchConstraintsWhileOnScreen programmaticFetchConstraintsWhileShowing() {
        return FetchConstraintsWhileOnScreen.NONE;
    }
}
