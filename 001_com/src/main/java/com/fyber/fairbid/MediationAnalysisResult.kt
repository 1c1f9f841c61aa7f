package com.fyber.fairbid

import java.util.LinkedList

/**
 * Holds the networks that are relevant to the mediation analysis.
 */
internal class MediationAnalysisResult(val relevantNetworks: LinkedList<NetworkWithData>)

/**
 * A network of the analysis: its adapter's status.
 */
internal typealias NetworkWithData = NetworkAdapterStatus
