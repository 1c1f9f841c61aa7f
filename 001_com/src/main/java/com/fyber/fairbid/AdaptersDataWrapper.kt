/*
 * Pairs a programmatic network adapter with its network model, compared by value as a data class.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter

internal data class AdaptersDataWrapper(
    val programmaticNetworkAdapter: ProgrammaticNetworkAdapter,
    val networkModel: NetworkModel
)
