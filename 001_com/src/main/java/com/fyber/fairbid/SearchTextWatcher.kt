/*
 * Debounces typing in a search field, so the list is filtered on a background handler only once
 * input pauses.
 */
package com.fyber.fairbid

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

internal class SearchTextWatcher(
    private val editText: EditText,
    private val filteringExecutor: SourceListConfig,
    private val callback: OnListFilteredAdapter
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val searchFor: String = editText.getText().toString()
        // Cancels the task still pending from the previous keystroke, so only the latest text is
        // filtered.
        filteringExecutor.backgroundHandler.removeCallbacks(filteringExecutor.loadState)
        filteringExecutor.loadState =
            SearchFilterTask(
                filteringExecutor.sourceList,
                searchFor,
                callback,
                filteringExecutor.mainThreadHandler,
            )
        // With a 1000 ms delay, typing "ab" quickly schedules one filter run for "ab", one second
        // after the last key.
        filteringExecutor.backgroundHandler
            .postDelayed(filteringExecutor.loadState, 1000L)
    }
}
