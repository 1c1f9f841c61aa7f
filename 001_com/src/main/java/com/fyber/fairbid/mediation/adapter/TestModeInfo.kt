/*
 * Holds whether an adapter's test mode is enabled, with an optional message.
 */
package com.fyber.fairbid.mediation.adapter

data class TestModeInfo(
    val message: String?,
    val isTestModeEnabled: Boolean
)
