/*
 * Declares lookups of cached-ad entries and ad identities by a Long hash. Implementers also act as
 * PauseSignal pause listeners.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.PauseSignal

interface CachedAdRepository : PauseSignal.PauseListener {
  fun findCachedAd(hash: Long): CachedAdEntry?
  fun findAdIdentity(hash: Long): AdIdentity?

  class CachedAdEntry(
    val key: String?,
    val cached: Boolean
  )

  class AdIdentity(
    val id: String,
    val scope: String
  )
}
