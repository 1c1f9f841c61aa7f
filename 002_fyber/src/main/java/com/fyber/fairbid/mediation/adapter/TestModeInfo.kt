/*
 * Immutable value holding an optional test-mode message and whether test mode is enabled.
 */
package com.fyber.fairbid.mediation.adapter

data class TestModeInfo(val message: String?, val isTestModeEnabled: Boolean)
