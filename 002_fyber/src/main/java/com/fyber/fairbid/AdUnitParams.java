/*
 * Carries a single ad unit id and exposes it as a one-entry parameter map under the key
 * ad_unit_id.
 */
package com.fyber.fairbid;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import org.jetbrains.annotations.NotNull;

public final class AdUnitParams implements AdEventListener2 {
    public final int adUnitId;

    public AdUnitParams(int adUnitId) {
        this.adUnitId = adUnitId;
    }

    @NotNull
    @Override
    public final Map<String, ?> toParams() {
        return MapsKt.mapOf(TuplesKt.to("ad_unit_id", adUnitId));
    }
}
