/*
 * One run of the Test Suite placement search: it keeps the placements that contain every word of
 * the query and hands the result to the callback on the given handler's thread. INITIAL is a task
 * with nothing to search and no one to tell.
 */
package com.fyber.fairbid

import android.os.Handler

internal class SearchFilterTask(
    private val sourceList: List<TestSuitePlacement>,
    private val query: String,
    private val callback: OnListFilteredAdapter?,
    private val handler: Handler?
) : Runnable {

    override fun run() {
        var filteredList = sourceList
        // Words are split on single spaces and each may match a different field; an empty word
        // matches every placement.
        query.split(" ").forEach { word ->
            filteredList = filteredList.filter { it.containsText(word) }
        }
        handler?.post { callback?.onListFiltered(filteredList) }
    }

    companion object {
        val INITIAL = SearchFilterTask(emptyList(), "", null, null)
    }
}
