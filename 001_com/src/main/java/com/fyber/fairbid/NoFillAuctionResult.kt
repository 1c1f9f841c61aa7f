/*
 * An auction that answered without an ad (HTTP 204), with its start and end times.
 */
package com.fyber.fairbid

internal class NoFillAuctionResult(startTime: Long, endTime: Long) : AuctionResult(startTime, endTime)
