/*
 * Immutable holder for an ad's format, retry count, timeout, state and optional label.
 */
package com.fyber.fairbid

class AdSessionState(
    val type: AdFormatType,
    val retryCount: Int,
    val timeoutMs: Int,
    val state: AdStateType,
    val isDismissable: Boolean = false,
    val label: String? = null,
) {
    val flags: Int = 0
}
