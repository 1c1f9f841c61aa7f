/*
 * Maps two exact error message strings, one for a device without ignite and one for an unavailable
 * DTID, to OneDtIdError values; a lookup finds a value only on a full, exact string match.
 */
package com.fyber.fairbid;

import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import org.jetbrains.annotations.NotNull;

public final class IgniteErrorMessages {

    @NotNull
    public static final Map<String, OneDtIdError> errorMessages = MapsKt.mapOf(new Pair[]{TuplesKt.to("IgniteAuthenticationComponent : unable to authenticate - there is no ignite on the device", OneDtIdError.IGNITE_NOT_ON_THE_DEVICE), TuplesKt.to("IgniteManager : on one dt error : {\"data\":{\"code\":1,\"message\":\"ONEDTID retrieval failed: DTID not available/null/empty\"}}", OneDtIdError.ODT_NOT_AVAILABLE)});
}
