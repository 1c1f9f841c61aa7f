package com.fyber.fairbid

import com.google.android.gms.ads.internal.overlay.AdOverlayInfoParcel
import java.lang.reflect.Field

internal object OverlayInfoParcelFieldFilter: (Field) -> Boolean {
    /**
     * Compares the declared type's class name with the overlay parcel's name rather than comparing
     * the classes themselves.
     */
    override fun invoke(field: Field) = field.type.name == AdOverlayInfoParcel::class.java.name
}
