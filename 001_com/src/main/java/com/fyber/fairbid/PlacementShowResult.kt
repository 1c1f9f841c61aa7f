/*
 * Bundles the display result with the fallback controller and AdDisplay used for one show.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult

class PlacementShowResult(
    val displayResult: DisplayResult,
    val placementShow: ShowFallbackController,
    val adDisplay: AdDisplay
)
