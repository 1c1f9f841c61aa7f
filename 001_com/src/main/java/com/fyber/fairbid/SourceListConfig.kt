/*
 * Keeps a background and a main-thread Handler, a list of int–string pairs and a load state that
 * starts at INITIAL.
 */
package com.fyber.fairbid

import android.os.Handler

internal class SourceListConfig(
    val backgroundHandler: Handler,
    val mainThreadHandler: Handler,
    val sourceList: List<Pair<Int, String>>
) {
    var loadState: SearchFilterTask = SearchFilterTask.INITIAL
}
