/*
 * Keeps a background and a main-thread Handler, a list of int–string pairs and a load state that
 * starts at INITIAL.
 */
package com.fyber.fairbid

import android.os.Handler

internal class SourceListConfig(
    private val backgroundHandler: Handler,
    private val mainThreadHandler: Handler,
    private val sourceList: List<Pair<Int, String>>
) {
    private var loadState: SearchFilterTask = SearchFilterTask.INITIAL
}
