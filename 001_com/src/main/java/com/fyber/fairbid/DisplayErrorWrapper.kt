/*
 * Lets a DisplayResult.Error be passed where a DisplayError is expected.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.DisplayResult

internal class DisplayErrorWrapper(val displayError: DisplayResult.Error) : DisplayError
