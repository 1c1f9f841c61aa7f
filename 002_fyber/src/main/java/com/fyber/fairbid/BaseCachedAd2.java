/*
 * Abstract generic base for CachedAd implementations that adds no members itself.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.mediation.abstr.CachedAd;

public abstract class BaseCachedAd2<T> implements CachedAd {

}
