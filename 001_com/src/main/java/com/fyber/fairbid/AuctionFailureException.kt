/*
 * Fails an auction whose answer did not validate; the message names the missing part.
 */
package com.fyber.fairbid

class AuctionFailureException(message: String) : Exception(message)
