/*
 * The auction answer a fill was priced with, under the name the fallback and expiry code use.
 */
package com.fyber.fairbid

typealias AuctionData = BaseAdResponse
