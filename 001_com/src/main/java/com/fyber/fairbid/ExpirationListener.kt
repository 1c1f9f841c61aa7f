/*
 * Told how an auction fill's expiry timer ended: the fill expired, or the timer was stopped while
 * the fill was still active.
 */
package com.fyber.fairbid

interface ExpirationListener {
    fun onExpired()

    fun onActive()
}
