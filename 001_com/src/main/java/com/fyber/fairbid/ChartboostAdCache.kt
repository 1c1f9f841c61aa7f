/*
 * The Chartboost ad cache the Chartboost adapter hands to its banner loads: the member-less
 * EmptyHolder.
 */
package com.fyber.fairbid

typealias ChartboostAdCache = EmptyHolder
