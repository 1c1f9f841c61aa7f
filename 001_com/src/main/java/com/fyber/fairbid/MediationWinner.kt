package com.fyber.fairbid

import com.fyber.fairbid.mediation.NetworkResult

/**
 * Pairs the winning network result with the FallbackEvent that produced it.
 */
internal class MediationWinner(val winner: NetworkResult, val resultSource: FallbackEvent)
