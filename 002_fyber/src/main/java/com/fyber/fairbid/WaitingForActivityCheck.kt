/*
 * Exposes an AdDisplay's waiting-for-activity state as a no-argument Boolean function.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay

internal class WaitingForActivityCheck(
    private val display: AdDisplay
) : () -> Boolean {
    override fun invoke(): Boolean {
        return display.isWaitingForActivity()
    }
}
