/*
 * Builds a fixed table of seven ContainerHandler instances under the integer keys 0 through 6 when
 * constructed.
 */
package com.fyber.fairbid;

import android.util.SparseArray;

/**
 * Holds the instances of the various View Providers, keyed by type.
 */
public final class ViewProviderRegistry {

    public final SparseArray<ContainerHandler> providers;

    public ViewProviderRegistry() {
        // The initial capacity of 7 matches the seven entries; calling get with any other key
        // returns null.
        providers = new SparseArray<>(7);
        providers.put(0, new Type0ContainerHandler());
        providers.put(1, new OfferWallContainerHandler());
        providers.put(2, new Type2ContainerHandler());
        providers.put(3, new Type3ContainerHandler());
        providers.put(4, new Type4ContainerHandler());
        providers.put(5, new Type5ContainerHandler());
        providers.put(6, new UserDataHeaderInjector());
    }
}
