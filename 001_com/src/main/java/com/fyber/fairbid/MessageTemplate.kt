/*
 * A test-mode message: its text (a format string that may hold the advertising ID) and whether it
 * reports test mode as on.
 */
package com.fyber.fairbid

data class MessageTemplate(val format: String, val flag: Boolean)
