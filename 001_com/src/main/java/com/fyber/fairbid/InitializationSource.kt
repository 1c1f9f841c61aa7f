/*
 * Who started a network's SDK when it was not the mediation itself: the app, before FairBid.
 */
package com.fyber.fairbid

enum class InitializationSource {
    SDK_STARTED_EXTERNALLY
}
