/*
 * Reads the fallback_mode_on_request and fallback_mode_on_show values of an ad unit's
 * configuration. A missing or unknown value gives null, so the configured default applies.
 */
package com.fyber.fairbid

object FallbackModeParser {

    fun parseOnRequest(value: String?): FallbackMode? = parse(value)

    fun parseOnShow(value: String?): FallbackMode? = parse(value)

    private fun parse(value: String?): FallbackMode? {
        if (value.isNullOrEmpty()) return null
        if (value.equals("price", ignoreCase = true)) return FallbackMode.PRICE
        return FallbackMode.entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
    }
}
