/*
 * Maps the adapter's network models stored under its canonicalName to their instance IDs,
 * returning an empty list when none exist.
 */
package com.fyber.fairbid.sdk.mediation.adapter.google

import com.google.android.gms.ads.AdRequest

class InstanceIdsProvider(
    val adapter: GoogleBaseNetworkAdapter<AdRequest, *>
) : () -> List<String> {

    override fun invoke(): List<String> =
        (adapter.placementsHandler.networkModelsByNetwork[adapter.canonicalName] ?: emptyList()).map {
            it.instanceId
        }
}
