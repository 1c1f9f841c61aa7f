/*
 * Accepts numbers whose integer part is positive: 3 passes, 0.9 fails.
 */
package com.fyber.fairbid

internal object PositiveIntValidator : (Any?) -> Boolean {
    override fun invoke(value: Any?) = (value as Number).toInt() > 0
}
