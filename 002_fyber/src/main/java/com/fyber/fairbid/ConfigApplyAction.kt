/*
 * Wraps an IgniteError as a function that hands it to each AdLoadListener2 passed in.
 */
package com.fyber.fairbid

internal class ConfigApplyAction(
    private val target: IgniteError
) : Function1<AdLoadListener2, Unit> {

    override fun invoke(listener: AdLoadListener2) {
        listener.a(target)
    }
}
