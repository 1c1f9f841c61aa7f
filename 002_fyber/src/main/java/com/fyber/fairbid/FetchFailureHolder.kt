/*
 * Holds one FetchFailure, exposed as a read-only property.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.FetchFailure

class FetchFailureHolder(val fetchFailure: FetchFailure)
