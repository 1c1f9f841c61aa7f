/*
 * Holds a network instance's fetch status during a waterfall; adType is accepted but not stored.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Constants

class WaterfallFetchInfo(
    val fetchStatusDuringWaterfall: FetchStatus,
    adType: Constants.AdType,
    val networkName: String,
    val networkInstanceId: String,
)
