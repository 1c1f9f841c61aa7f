/*
 * Wraps one boolean as a single-entry MapParams under the key lgpd_flag.
 */
package com.fyber.fairbid;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class LgpdFlagParams extends MapParams {
    public LgpdFlagParams(boolean lgpdFlag) {
        super(MapsKt.mapOf(TuplesKt.to("lgpd_flag", lgpdFlag)));
    }
}
