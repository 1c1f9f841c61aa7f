/*
 * Receives the placements left after a Test Suite placement search.
 */
package com.fyber.fairbid

fun interface FunctionDelegateListener {
    fun onListFiltered(result: List<TestSuitePlacement>)
}
