/*
 * The banner view factory a HyprMX banner holds: the member-less EmptyMarker.
 */
package com.fyber.fairbid

typealias HyprMXBannerViewFactory = EmptyMarker
