/*
 * Wraps one FetchFailure in a holder that exposes it as a read-only property.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.FetchFailure

internal class FetchFailureHolder(val fetchFailure: FetchFailure)
