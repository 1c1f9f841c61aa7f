/*
 * A GDPR consent set at runtime for the offer wall side, as 1 (given), 0 (denied) or -1 (none,
 * the default), which wins over the value stored in the "fyber.privacy" preferences.
 */
package com.fyber.fairbid

internal object GdprConsentDefaults {
    @Volatile
    @JvmStatic
    var consent: Int = -1
}
