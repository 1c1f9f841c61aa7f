package com.fyber.fairbid;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Logger;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public final class FetchStateMachine {

    public final ConcurrentHashMap fetchesInProgress = new ConcurrentHashMap<>();
    public final ConcurrentHashMap fetchCallbacks = new ConcurrentHashMap<>();
    public final FetchResult.Factory resultFactory;

    public FetchStateMachine(FetchResult.Factory resultFactory) {
        this.resultFactory = resultFactory;
    }

    /**
     * Fails the stored auction fetch when either the stored or the given options ask to discard the cache.
     *
     * @return whether the cache should be discarded
     */
    public static boolean cancelDiscardableFetch(@NonNull final AdRequestFsmState adRequestFsmState, @NonNull FetchOptions fetchOptions) {
        // The options stored with the running fetch. The argument holds the options of the new
        // request.
        FetchOptions storedFetchOptions = adRequestFsmState.fetchOptions;
        // Either side can ask for the discard. The result is returned even when nothing is failed
        // below.
        boolean shouldDiscard = fetchOptions.shouldDiscardCache() || storedFetchOptions.shouldDiscardCache();
        // we only care about failing auctions
        if (shouldDiscard && (storedFetchOptions.getPmnAd() != null || storedFetchOptions.getMarketplaceAuctionResponse() != null)) {
            final FetchFailure fetchFailure = new FetchFailure(RequestFailure.CANCELED,
                    "The request was canceled");
            // A false return means the state could not move to failed. In that case the future is
            // left alone, so it is never set twice.
            if (adRequestFsmState.transitionTo(FetchState.failed)) {
                Logger.debug(
                        adRequestFsmState.fetchOptions.getNetworkName()
                                + " - " + adRequestFsmState.fetchOptions.getAdType()
                                + " - setting failure " + fetchFailure);
                adRequestFsmState.fetchResultFuture.set(adRequestFsmState.fetchResultFactory.getFailedFetchResult(fetchFailure));
            }
        }

        // A true return tells the caller to discard the cache, whether or not a fetch was failed.
        return shouldDiscard;
    }

    public static boolean isReadyButUnavailable(@NonNull final AdRequestFsmState adRequestFsmState) {
        FetchState state;
        // Reads the state under the object's lock. The availability check below runs outside it,
        // so the state may change in between.
        synchronized (adRequestFsmState) {
            state = adRequestFsmState.state;
        }
        return state == FetchState.ready
                && !adRequestFsmState.getFetchResult().isAvailable();
    }

    /**
     * Whether an ongoing fetch has been running for longer than its `no response cache` window
     */
    public static boolean isFetchOverdue(AdRequestFsmState adRequestFsmState, long currentTime) {
        FetchState state;
        synchronized (adRequestFsmState) {
            state = adRequestFsmState.state;
        }
        // Any state other than fetching is never overdue.
        if (state == FetchState.fetching) {
            long fetchElapsedTime = currentTime - adRequestFsmState.fetchStartTime;
            // Strictly greater than. With a start of 1000, a window of 3000 and now at 4500,
            // elapsed is 3500 and the fetch is overdue. At exactly 3000 elapsed it is not. Times
            // are in ms.
            boolean isInterruptable = fetchElapsedTime > adRequestFsmState.noResponseCacheWindow;
            if (isInterruptable) {
                Logger.debug(String.format(Locale.ENGLISH, "FetchStateMachine - the current fetch is ongoing for %d ms and is outside of the `no response cache` window of %d ms", fetchElapsedTime, adRequestFsmState.noResponseCacheWindow));
            }
            return isInterruptable;
        }
        return false;
    }
}
