/*
 * Whether an adapter's instances may be shared between placements: only programmatic adapters
 * that support several programmatic loads per placement allow it.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter

object AdapterInstanceSharing {
    fun areInstancesSharable(adapter: NetworkAdapter?): Boolean =
        (adapter as? ProgrammaticNetworkAdapter)?.supportsMultiplePmnLoadsPerPlacement == true
}
