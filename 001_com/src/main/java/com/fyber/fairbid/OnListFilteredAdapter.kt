/*
 * Wraps a PlacementsListFragment's onListFiltered as a listener whose equality and hash follow the
 * bound method reference, so two adapters around the same fragment compare equal.
 */
package com.fyber.fairbid

import kotlin.jvm.internal.FunctionAdapter

class OnListFilteredAdapter(val listener: PlacementsListFragment) :
    FunctionDelegateListener, FunctionAdapter {

    override fun getFunctionDelegate(): Function<*> = listener::onListFiltered

    override fun onListFiltered(result: List<TestSuitePlacement>) = listener.onListFiltered(result)

    override fun equals(other: Any?): Boolean =
        other is FunctionDelegateListener && other is FunctionAdapter &&
                getFunctionDelegate() == other.getFunctionDelegate()

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
