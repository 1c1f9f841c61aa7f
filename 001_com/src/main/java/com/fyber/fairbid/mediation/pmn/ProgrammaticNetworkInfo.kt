/*
 * Pairs a network model with its programmatic ids and test-mode flag.
 */
package com.fyber.fairbid.mediation.pmn

import com.fyber.fairbid.mediation.display.NetworkModel

/**
 * Contains programmatic network info.
 */
data class ProgrammaticNetworkInfo(
    val networkModel: NetworkModel,
    val programmaticName: String,
    val appId: String,
    val instanceId: String,
    val sessionId: String,
    val isTestModeOn: Boolean,
) {
    /**
     * Read once at construction; body properties stay out of equals and hashCode.
     */
    val networkName: String = networkModel.name
    val instanceData: Map<String, *> = networkModel.instanceData
}
