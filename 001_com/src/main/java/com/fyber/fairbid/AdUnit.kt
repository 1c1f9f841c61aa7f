/*
 * The ad unit a placement request is made for, under the name the request context uses.
 */
package com.fyber.fairbid

typealias AdUnit = AdUnitConfig
