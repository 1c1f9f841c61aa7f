/*
 * The Verve HyBid SDK wrapper the Verve adapter hands to its HyBid loaders and cached ads; they make
 * their HyBid calls directly, so it carries nothing.
 */
package com.fyber.fairbid

class VerveSdkApiWrapper
