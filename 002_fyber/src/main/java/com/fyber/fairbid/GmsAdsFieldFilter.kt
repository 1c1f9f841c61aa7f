/*
 * Matches reflected fields whose declared type name starts with com.google.android.gms.ads.
 */
package com.fyber.fairbid

import java.lang.reflect.Field

internal object GmsAdsFieldFilter : Function1<Field, Boolean> {
    override fun invoke(field: Field): Boolean {
        return field.type.name.startsWith("com.google.android.gms.ads")
    }
}
