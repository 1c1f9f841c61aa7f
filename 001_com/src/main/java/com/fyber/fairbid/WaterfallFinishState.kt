/*
 * How a placement's waterfall ended, as the Test Suite placement screen shows it: with a fill,
 * without one, or by timing out.
 */
package com.fyber.fairbid

enum class WaterfallFinishState {
    FILL,
    NO_FILL,
    TIMEOUT
}
