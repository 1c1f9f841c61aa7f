package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.FetchFailure

/**
 * Holds the [FetchFailure] of an ad that was not successfully retrieved.
 *
 * @param fetchFailure A [FetchFailure] detailing the reason for the failure
 */
public class FailedFetchResult(
    val fetchFailure: FetchFailure
) : DisplayError
