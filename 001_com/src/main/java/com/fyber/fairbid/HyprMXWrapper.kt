/*
 * What the HyprMX adapter and its cached ads need of the HyprMX SDK setup (the HyprMX entry point,
 * context, user, distributor ID, advertising-ID flag, init listener, test mode and the shared
 * consent status) is the initializer HyprMxInitializer holds.
 */
package com.fyber.fairbid

internal typealias HyprMXWrapper = HyprMxInitializer
