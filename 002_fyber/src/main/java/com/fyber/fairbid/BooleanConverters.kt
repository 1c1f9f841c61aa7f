/*
 * Maps a nullable Boolean to 1, 0, or -1 for null.
 */
package com.fyber.fairbid

internal fun Boolean?.toTriState() = when (this) {
    true -> 1
    false -> 0
    else -> -1
}
