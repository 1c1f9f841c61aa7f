/*
 * The device form factor a programmatic ad was made for, from the auction's "form_factor" field.
 */
package com.fyber.fairbid

enum class AdFormFactor {
    PHONE,
    TABLET,
    UNKNOWN
}
