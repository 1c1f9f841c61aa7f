/*
 * An auction request answered with a success status whose body could not be read as JSON.
 */
package com.fyber.fairbid

class AuctionBodyParseException(val statusCode: Int, message: String?) : Exception(message)
