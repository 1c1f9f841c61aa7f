/*
 * Build-time switches of the SDK library. DEBUG_CHECKS turns on the extra diagnostic logging of
 * debug builds; this is the release build, so it is off.
 */
package com.fyber.fairbid

object BuildConfig {
    const val DEBUG_CHECKS = false
}
