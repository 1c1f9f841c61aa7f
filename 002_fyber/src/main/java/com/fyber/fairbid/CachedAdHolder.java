/*
 * Cached ad base that carries one nullable value of type T.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.mediation.abstr.CachedAd;

import org.jetbrains.annotations.Nullable;

public abstract class CachedAdHolder<T> implements CachedAd {

    @Nullable
    public T value;
}
