/*
 * A callable task that reports an instance as unavailable to its network adapter, but only while
 * the instance's request state is dirty. In any other state it does nothing. The expiration
 * seconds value is used only in the log text, so a null value prints as "null".
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.NetworkAdapter

internal class DirtyInstanceMarker(
    private val instanceState: AdRequestFsmState,
    private val networkAdapter: NetworkAdapter,
    private val fetchOptions: FetchOptions,
    private val cacheExpirationSeconds: Int?
) : () -> Unit {
    // Runs when the instance fill cache expires; the instance is then reported as unavailable
    override fun invoke() {
        // The state is checked when the task runs, not when it is created, so the outcome depends
        // on the state at firing time.
        if (instanceState.hasState(FetchState.dirty)) {
            networkAdapter.fireInstanceUnavailable(
                fetchOptions.networkInstanceId,
                fetchOptions.adType
            )
            Logger.debug(
                "NetworkAdapter - $cacheExpirationSeconds seconds instance fill " +
                        "cache expiration duration " +
                        "[${networkAdapter.marketingName} ${fetchOptions.adType} " +
                        "instance ${fetchOptions.networkInstanceId}] reached, marking " +
                        "is as `dirty`"
            )
        }
    }
}
