/*
 * Debounces search input. After each edit it cancels any pending search task and posts a new one
 * with the current text, delayed by 1000 ms on the background handler. The task gets sourceList,
 * the query, the callback and the main-thread handler.
 */
package com.fyber.fairbid

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class SearchTextWatcher(
    val editText: EditText,
    val filteringExecutor: PlacementSearcher,
    callback: PlacementSearchCallback
) : TextWatcher {

    val callback: SearchCallback = callback

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        //not used
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        //not used
    }

    override fun afterTextChanged(s: Editable?) {
        // Reads the whole field from editText rather than using the s argument.
        val query = editText.text.toString()
        // Cancelling first means that typing "abc" within a second leaves one search for "abc"
        // instead of three.
        filteringExecutor.backgroundHandler.removeCallbacks(filteringExecutor.searchResult)
        filteringExecutor.searchResult =
            PlacementSearcher.SearchTask(
                filteringExecutor.sourceList,
                query,
                callback,
                filteringExecutor.mainThreadHandler
            ).also {
                filteringExecutor.backgroundHandler.postDelayed(it, 1000)
            }
    }
}
