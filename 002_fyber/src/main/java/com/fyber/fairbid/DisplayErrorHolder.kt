/*
 * Carries a single DisplayResult.Error as a read-only value.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.DisplayResult

class DisplayErrorHolder(val displayError: DisplayResult.Error)
