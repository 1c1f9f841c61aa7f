/*
 * Abstract base holding an ad type and an integer sort order, both final; the three-argument
 * constructor drops its last argument and delegates.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.internal.Constants;

import org.jetbrains.annotations.NotNull;

public abstract class AdConfig2 {
  @NotNull
  public final Constants.AdType adType;
  public final int sortOrder;

  public AdConfig2(@NotNull Constants.AdType adType, int sortOrder) {
    this.adType = adType;
    this.sortOrder = sortOrder;
  }

  public AdConfig2(Constants.AdType adType, int sortOrder, int ignored) {
    this(adType, sortOrder);
  }
}
