/*
 * An auction request the server answered with an error status; demandSourceType holds that HTTP
 * status code, which the auction error report carries.
 */
package com.fyber.fairbid

class AuctionResponseException(val demandSourceType: Int, message: String?) : Exception(message)
