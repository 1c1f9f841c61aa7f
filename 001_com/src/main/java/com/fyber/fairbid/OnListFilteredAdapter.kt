/*
 * Wraps a PlacementsFragment's onListFiltered as a listener whose equality and hash follow the
 * bound method reference, so two adapters around the same fragment compare equal.
 */
package com.fyber.fairbid

import kotlin.jvm.internal.FunctionAdapter

class OnListFilteredAdapter(val listener: PlacementsFragment) :
    FunctionDelegateListener, FunctionAdapter {

    override val functionDelegate: Function<*>
        get() = listener::onListFiltered

    override fun equals(other: Any?): Boolean =
        other is FunctionDelegateListener && other is FunctionAdapter &&
                functionDelegate == other.functionDelegate

    override fun hashCode(): Int = functionDelegate.hashCode()
}
