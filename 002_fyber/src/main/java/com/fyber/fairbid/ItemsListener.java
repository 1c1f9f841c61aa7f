/*
 * Callback that receives the list of loaded ad unit configs.
 */
package com.fyber.fairbid;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface ItemsListener {
    void onItemsLoaded(@NotNull List<AdUnitConfig> list);
}
