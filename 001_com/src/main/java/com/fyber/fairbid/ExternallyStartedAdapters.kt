/*
 * The networks whose adapters are started outside the SDK's own start, under the name the
 * 3.68.1 code uses for them.
 */
package com.fyber.fairbid

typealias ExternallyStartedAdapters = NetworkNames
