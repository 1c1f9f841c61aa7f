package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.FetchFailure

/**
 * Turns a fetch failure into a DisplayError while keeping the original failure.
 */
class FetchFailureResult(val fetchFailure: FetchFailure) : DisplayError
