/*
 * Besides keyed maps of state machines and no-fill counters, it offers static checks on one
 * FetchStateMachine that tell whether its stored fetch should be dropped: a requested cache
 * discard, a ready state whose cached ad is no longer available, or a fetch running past its
 * no-response window. Two of the checks read the state while holding the machine's monitor.
 */
package com.fyber.fairbid;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.abstr.FetchCacheKeyPlacementIdProvider;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The fetch state machines of one network adapter, with the consecutive no-fill counters, keyed
 * by FetchInstanceKey.
 */
public final class FetchStateMap {

    /**
     * Concurrent maps, so threads can add or look up per-key entries without outside locking.
     */
    public final ConcurrentHashMap<FetchInstanceKey, FetchStateMachine> machines = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<FetchInstanceKey, AtomicInteger> noFillCounts = new ConcurrentHashMap<>();
    public final FetchResult.Factory resultFactory;
    public final NetworkAdapter adapter;
    public final FetchCacheKeyPlacementIdProvider placementIdProvider;

    public FetchStateMap(FetchResult.Factory resultFactory, NetworkAdapter adapter,
                         FetchCacheKeyPlacementIdProvider placementIdProvider) {
        this.resultFactory = resultFactory;
        this.adapter = adapter;
        this.placementIdProvider = placementIdProvider;
    }

    /**
     * Fails the stored auction fetch when either the stored or the given options ask to discard the cache.
     *
     * @return whether the cache should be discarded
     */
    public static boolean cancelDiscardableFetch(@NonNull final FetchStateMachine adRequestFsmState, @NonNull FetchOptions fetchOptions) {
        FetchOptions storedFetchOptions = adRequestFsmState.getOptions();
        // Either the new request's options or the stored ones can ask for the discard.
        boolean shouldDiscard = fetchOptions.shouldDiscardCache() || storedFetchOptions.shouldDiscardCache();
        // we only care about failing auctions
        if (shouldDiscard && (storedFetchOptions.getPmnAd() != null || storedFetchOptions.getMarketplaceAuctionResponse() != null)) {
            // Only a fetch carrying a PMN ad or a marketplace auction response is failed; the
            // discard flag is returned either way.
            final FetchFailure fetchFailure = new FetchFailure(RequestFailure.CANCELED,
                    "The request was canceled");
            // The failed result reaches the future only when transitionTo reports success.
            if (adRequestFsmState.transitionTo(MachineState.failed)) {
                Logger.debug(
                        adRequestFsmState.getOptions().getNetworkName()
                                + " - " + adRequestFsmState.getOptions().getAdType()
                                + " - setting failure " + fetchFailure);
                adRequestFsmState.getFetchFuture().set(adRequestFsmState.getResultFactory().getFailedFetchResult(fetchFailure));
            }
        }

        // Example: new options ask to discard, the stored fetch has neither auction field, so
        // nothing fails yet this returns true.
        return shouldDiscard;
    }

    public static boolean isReadyButUnavailable(@NonNull final FetchStateMachine adRequestFsmState) {
        MachineState state;
        // Only the state read is locked; the cached ad's availability is checked after release.
        synchronized (adRequestFsmState) {
            state = adRequestFsmState.getState();
        }
        return state == MachineState.ready
                && !adRequestFsmState.getCachedAd().isAvailable();
    }

    /**
     * Whether an ongoing fetch has been running for longer than its `no response cache` window
     */
    public static boolean isFetchOverdue(FetchStateMachine adRequestFsmState, long currentTime) {
        MachineState state;
        synchronized (adRequestFsmState) {
            state = adRequestFsmState.getState();
        }
        if (state == MachineState.fetching) {
            // Example: start 1000, now 7000, window 5000: elapsed 6000 > 5000, so overdue; exactly
            // 5000 is not, as the test is strict.
            long fetchElapsedTime = currentTime - adRequestFsmState.getStartTime();
            boolean isInterruptable = fetchElapsedTime > adRequestFsmState.getNoResponseCacheWindow();
            if (isInterruptable) {
                Logger.debug(String.format(Locale.ENGLISH, "FetchStateMachine - the current fetch is ongoing for %d ms and is outside of the `no response cache` window of %d ms", fetchElapsedTime, adRequestFsmState.getNoResponseCacheWindow()));
            }
            return isInterruptable;
        }
        // No state other than fetching counts as overdue.
        return false;
    }
}
