/*
 * Captures one mediation adapter's state in a single snapshot: whether it is enabled and
 * supported, its credentials, missing permissions and activities, test mode, initialization and
 * version limits. Some members are lambdas, so their results are computed each time they are
 * called rather than stored.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.mediation.AdapterDisabledReason
import com.fyber.fairbid.mediation.Network

internal class NetworkAdapterStatus(
    val isEnabled: Boolean,
    val priority: Int,
    val network: Network,
    val disabledReason: AdapterDisabledReason?,
    val nameResId: Int,
    val networkName: String,
    val marketingVersion: () -> String,
    val isSupportedNetwork: Boolean,
    val missingPermissions: List<String>,
    val missingActivities: List<String>,
    val hasCredentials: Boolean,
    val credentialsInfo: List<Any?>,
    val supportsTestMode: Boolean,
    val isTestAdapter: Boolean,
    val initializationFuture: SettableFuture<Boolean>,
    val supportsProgrammatic: Boolean,
    val initializationSource: InitializationSource?,
    val minimumSupportedVersion: String,
    val integratedVersionBelowMinimumProvider: () -> TriState,
    val warnAboutMultipleAdapters: Boolean,
    val isTestModeEnabledProvider: () -> Boolean,
    val shouldUpdateSDKVersion: Boolean
) {

    fun hasMissingPermissions() = missingPermissions.isNotEmpty()

    /**
     * This returns true only when the network is supported and enabled, no activities are missing,
     * credentials are present, and the minimum-version check does not report TriState.TRUE.
     * Because integratedVersionBelowMinimumProvider is invoked on every call, a change in its result
     * shows up immediately.
     */
    fun isReadyToStart() =
        isSupportedNetwork
                && isEnabled
                && missingActivities.isEmpty()
                && hasCredentials
                && integratedVersionBelowMinimumProvider() != TriState.TRUE
}
