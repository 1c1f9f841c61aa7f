/*
 * Contract for a registry that exposes a readiness future, optional mediation analysis, a nullable
 * adapter status lookup by name, and state publishing.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.common.concurrency.SettableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FairBidRegistry {
    @NotNull
    SettableFuture<Void> getReady();

    @Nullable
    RelevantNetworks getMediationAnalysis();

    @Nullable
    AdapterStatus forName(@NotNull String identifier);

    void publishCurrentState();
}
