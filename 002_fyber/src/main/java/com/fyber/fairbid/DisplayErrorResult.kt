/*
 * Wraps a display error result in a type implementing MarkerInterface.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.DisplayResult

internal class DisplayErrorResult(val displayError: DisplayResult.Error):
    MarkerInterface
