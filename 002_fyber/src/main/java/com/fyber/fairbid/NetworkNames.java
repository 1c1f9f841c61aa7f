/*
 * Fixed lists of network canonical names: one for Amazon, one for BidMachine, and a combined list
 * that ADAPTERS and canonicalNames also point to.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.mediation.Network;

import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

public final class NetworkNames {

    @NotNull
    public static final List<String> amazonNames;

    @NotNull
    public static final List<String> allNames;

    @NotNull
    public static final List<String> bidMachineNames;

    /** allNames, as the 3.68.1 code reads the networks whose adapters are started externally. */
    @NotNull
    public static final List<String> ADAPTERS;

    @NotNull
    public static final List<String> canonicalNames;

    static {
        final List<String> amazonList = CollectionsKt.listOf(Network.AMAZON.getCanonicalName());
        amazonNames = amazonList;
        final List<String> bidMachineList = CollectionsKt.listOf(Network.BID_MACHINE.getCanonicalName());
        bidMachineNames = bidMachineList;
        // plus builds a new two-entry list with BidMachine first and Amazon second, so code that
        // iterates allNames sees that order.
        allNames = CollectionsKt.plus((Collection) bidMachineList, (Iterable) amazonList);
        // Both fields share the allNames list object rather than holding copies.
        ADAPTERS = allNames;
        canonicalNames = allNames;
    }
}
